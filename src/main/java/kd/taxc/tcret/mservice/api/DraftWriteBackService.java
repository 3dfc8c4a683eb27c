package kd.taxc.tcret.mservice.api;

import java.util.List;

public interface DraftWriteBackService {

    /**
     * 底稿的数据回写方法 按照指定字段回写申报报表
     * @param params 回写数据
     */
    void writeBackDeclareReportByField(List<Object> params);

}
