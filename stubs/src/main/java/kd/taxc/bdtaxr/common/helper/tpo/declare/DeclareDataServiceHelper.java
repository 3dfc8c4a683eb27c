// 税务公共库 kd.taxc.bdtaxr 替身：申报表数据引擎。按模板布局（表 t_bdtaxr_template_dynrow）读申报表自己的行。
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class DeclareDataServiceHelper {

    /**
     * 查询申报表数据：主表数据取自纳税信息，动态行取自模板布局所列实体中属于该申报表的行
     *
     * @param modelId 模板 id
     * @param sbbId 申报表 id
     */
    public static TaxResult queryDeclareData(Long modelId, Long sbbId) {
        DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(sbbId, "tcvat_nsrxx");
        if (nsrxx == null) {
            return new TaxResult(false, null);
        }
        Map<String, String> data = new LinkedHashMap<>();
        nsrxx.getValues().forEach((field, value) -> data.put(field, text(value)));
        List<DynamicRowModel> dynRows = new ArrayList<>();
        for (Map<String, Object> layout : DBUtils.query("select fentity, fstartrow from t_bdtaxr_template_dynrow where ftemplateid = ? order by fentity",
                new Object[] {modelId})) {
            String entity = (String) layout.get("FENTITY");
            int startRow = ((Number) layout.get("FSTARTROW")).intValue();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            List<Map<String, String>> rowList = new ArrayList<>();
            int rowNo = startRow;
            for (Map<String, Object> row : DBUtils.query("select * from " + type.getTableName() + " where fsbbid = ? order by fid",
                    new Object[] {String.valueOf(sbbId)})) {
                Map<String, String> cells = new LinkedHashMap<>();
                for (Map.Entry<String, Object> cell : row.entrySet()) {
                    cells.put(entity + "#" + rowNo + "#" + type.getField(cell.getKey()), text(cell.getValue()));
                }
                rowList.add(cells);
                rowNo++;
            }
            dynRows.add(new DynamicRowModel(entity + "#" + startRow, startRow, rowList));
        }
        return new TaxResult(true, new DeclareResponseModel(sbbId, data, dynRows));
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof Date ? DateUtils.format((Date) value) : value.toString();
    }
}
