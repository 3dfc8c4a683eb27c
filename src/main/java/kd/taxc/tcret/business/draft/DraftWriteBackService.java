/*
 * Sets one field to the same string value on every return header whose id is in pkIds, loading
 * only that field before saving.
 */
package kd.taxc.tcret.business.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 底稿回写申报表
 */
public class DraftWriteBackService {

    /**
     * 按字段回写申报表（纳税信息）
     */
    public static void writeBackDeclareReportByField(List<Object> pkIds, String field, String value) {
        // Ids with no header are skipped without error. Each loaded header gets the value and is
        // saved.
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", field, new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject declare : declares) {
            declare.set(field, value);
        }
        SaveServiceHelper.save(declares);
    }
}
