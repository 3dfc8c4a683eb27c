/*
 * Creates empty stamp duty ledgers for one organisation and period. queryTaxableItems takes the
 * items registered and valid at the period start. It keeps only those for which DateUtils, at the
 * first day of the month after the period end, derives exactly this period from the item's tax
 * limit. createAccount then builds and saves one system ledger per kept item, unless the item
 * already has a ledger inside the period. Each ledger is saved separately, so ledgers saved before
 * a failure remain.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcret.business.declare.DeclareItemServiceHelper;

/**
 * 印花税台账
 */
public class YhsAccountServiceHelper {

    private static final String YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";

    /**
     * 应税列表同步：该所属期应申报、还没有台账的税目，各建一张空台账
     */
    public static void createAccount(Long orgId, Date skssqq, Date skssqz) {
        for (Map<String, Object> item : queryTaxableItems(orgId, skssqq, skssqz)) {
            // Any existing ledger for the item whose period lies inside the requested one blocks
            // creation, for example a monthly ledger inside a requested quarter.
            if (DBUtils.query("select fid from t_tcret_yhs_tz where forg = ? and ftaxitem = ? and fskssqq >= ? and fskssqz <= ?",
                    new Object[] {orgId, item.get("TAXITEMID"), skssqq, skssqz}).isEmpty()) {
                DynamicObject account = BusinessDataServiceHelper.newDynamicObject(YHS_TAX_ACCOUNT);
                account.set("org", orgId);
                account.set("taxitem", item.get("TAXITEMID"));
                account.set("skssqq", skssqq);
                account.set("skssqz", skssqz);
                account.set("taxlimit", item.get("TAXLIMIT"));
                // The ledger starts with a zero base and is flagged as system-created.
                account.set("calctaxamount", BigDecimal.ZERO);
                account.set("datasource", "system");
                account.set("billstatus", "A");
                account.set("createtime", new Date());
                // Each ledger takes its own number from the coding rule, keyed by organisation.
                account.set("billno", CodeRuleServiceHelper.getNumber(YHS_TAX_ACCOUNT, account, String.valueOf(orgId)));
                SaveServiceHelper.save(new DynamicObject[] {account});
            }
        }
    }

    /**
     * 组织在该所属期应申报的印花税税目：税目的纳税期限在所属期止次月申报的所属期正是该所属期
     */
    public static List<Map<String, Object>> queryTaxableItems(Long orgId, Date skssqq, Date skssqz) {
        // The declaration date is the first day of the month following the period end's month.
        Date declareDate = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(skssqz), 1);
        return DeclareItemServiceHelper.queryDeclareTaxableList(Collections.singletonList(orgId), skssqq).stream().filter(item -> {
            Map<String, Date> period = DateUtils.getSkssqzMap(declareDate, (String) item.get("TAXLIMIT"));
            // The periods are compared through DateUtils.format rather than Date.equals. An item
            // whose limit yields a one-month period is dropped when a three-month period is asked
            // for.
            return period != null && DateUtils.format(period.get("skssqq")).equals(DateUtils.format(skssqq))
                    && DateUtils.format(period.get("skssqz")).equals(DateUtils.format(skssqz));
        }).collect(Collectors.toList());
    }
}
