package kd.taxc.tcret.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TaxableListQueryService {

    /**
     * 根据参数查询申报应税列表数据
     * @param orgIds 组织ID
     * @param taxcategoryList 税种
     * @param querySkssqq 所属期起
     * @return 应税列表数据
     */
    public List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgIds, List<String> taxcategoryList, Date querySkssqq);

}
