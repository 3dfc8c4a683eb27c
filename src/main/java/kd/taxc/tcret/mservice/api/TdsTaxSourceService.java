package kd.taxc.tcret.mservice.api;

import java.util.Map;

/**
 * 按申报表ID查询土地税税源信息 服务类
 */
public interface TdsTaxSourceService {

    /**
     * 根据申报表ID 获取税源信息
     *
     * @param sbbId 申报表ID
     * @return 税源信息
     */
    public Map<String, Object> getTdsTaxSourceInfoBySbbId(Long sbbId);

}
