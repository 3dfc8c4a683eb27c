package kd.taxc.tcret.mservice.api;

import java.util.Map;

public interface DeclareService {

    /**
     * 生成财行税申报任务
     * @param params
     * 请求参数 JSON 字符串
     *
     * @return
     * 申报任务执行结果 JSON 字符串
     */
    public String generate(String params);

    /**
     * 查询申报数据
     * @param modelId
     * @param sbbId
     * @return 申报数据
     */
    public Map<String, Object> getProcessedDeclareData(Long modelId, Long sbbId);
}
