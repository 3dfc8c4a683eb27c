/*
 * Service adapter that answers taxable-list queries by delegating to DeclareItemServiceHelper and
 * returning its list of row maps.
 */
package kd.taxc.tcret.mservice.taxrange;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.taxc.tcret.business.declare.DeclareItemServiceHelper;
import kd.taxc.tcret.mservice.api.TaxableListQueryService;

public class TaxableListQueryServiceImpl implements TaxableListQueryService {
    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgList, List<String> declareCategories, Date declareDate) {
        // Only the organization list and the declare date are handed to the helper, and its result
        // is returned directly.
        return DeclareItemServiceHelper.queryDeclareTaxableList(orgList, declareDate);
    }
}
