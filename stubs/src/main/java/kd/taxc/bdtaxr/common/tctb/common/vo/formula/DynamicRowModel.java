// 税务公共库 kd.taxc.bdtaxr 替身：申报表的动态行（一个实体的行，键为 实体#行号#字段）。
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

public class DynamicRowModel {

    private final String dynRowNo;
    private final Integer startRow;
    private final List<Map<String, String>> rowList;

    public DynamicRowModel(String dynRowNo, Integer startRow, List<Map<String, String>> rowList) {
        this.dynRowNo = dynRowNo;
        this.startRow = startRow;
        this.rowList = rowList;
    }

    public String getDynRowNo() {
        return dynRowNo;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }
}
