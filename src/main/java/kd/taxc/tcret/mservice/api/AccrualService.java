package kd.taxc.tcret.mservice.api;

/**
 * 计提底稿服务
 */
public interface AccrualService {

    /**
     * 生成计提底稿任务
     *
     * @param params
     * JSON 字符串，包含 category（报税种类）、orgId（组织id）、skssqq（所属期起）、skssqz（所属期止）等字段
     *
     * @return
     * 执行结果 JSON 字符串
     */
    public String generate(String params);

}
