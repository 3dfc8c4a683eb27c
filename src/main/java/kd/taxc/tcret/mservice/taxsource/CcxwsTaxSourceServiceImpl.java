/*
 * Service adapter that fetches tax source details for a declaration id from
 * CcxwsTaxSourceDetailServiceHelper and wraps them in a result map built by ServiceResultUtils.
 */
package kd.taxc.tcret.mservice.taxsource;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcret.business.taxsource.CcxwsTaxSourceDetailServiceHelper;
import kd.taxc.tcret.mservice.api.CcxwsTaxSourceDetailService;

public class CcxwsTaxSourceServiceImpl implements CcxwsTaxSourceDetailService {
    @Override
    public Map<String, Object> getTaxSourceDetailBySbbId(Long ccxwsSbbId) {
        // The helper returns detail rows grouped into lists under string keys.
        Map<String, List<Map<String, Object>>> taxSourceList = CcxwsTaxSourceDetailServiceHelper.getTaxSourceDetailBySbbId(ccxwsSbbId);
        // Passes true, "200" and an empty string with the grouped map, so this method never builds
        // a failure result.
        return ServiceResultUtils.returnResultHandler(true, "200", "", taxSourceList);
    }
}
