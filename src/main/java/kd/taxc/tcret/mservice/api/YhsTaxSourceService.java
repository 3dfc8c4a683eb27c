package kd.taxc.tcret.mservice.api;

import java.util.Map;

/**
 * 按申报表ID查询印花税税源信息 服务类
 */
public interface YhsTaxSourceService {

    /**
     * 根据申报表ID 获取印花税税源信息
     *
     * @param sbbId 申报表ID
     * @return 税源信息
     */
    public Map<String, Object> getYhsTaxSourceInfoBySbbId(Long sbbId);

}
