// 税务公共库 kd.taxc.bdtaxr 替身：申报表数据（主表数据和动态行）。
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DeclareResponseModel {

    private final Long id;
    private final Map<String, String> data;
    private final List<DynamicRowModel> dynRowList;

    public DeclareResponseModel(Long id, Map<String, String> data, List<DynamicRowModel> dynRowList) {
        this.id = id;
        this.data = data;
        this.dynRowList = dynRowList;
    }

    public Long getId() {
        return id;
    }

    public Map<String, String> getData() {
        return data;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }
}
