package kd.taxc.tcret.mservice.api;

import java.util.Map;

/**
 * 按申报表ID查询税源明细信息 服务类
 */
public interface CcxwsTaxSourceDetailService {

    /**
     * 根据申报表ID 获取税源明细信息
     *
     * @param sbbId 申报表ID
     * @return 税源明细信息
     */
    public Map<String, Object> getTaxSourceDetailBySbbId(Long sbbId);

}
