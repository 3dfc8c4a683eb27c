/*
 * Service adapter that loads TDS tax source info for a declaration id and wraps the list in a
 * result map built by ServiceResultUtils.
 */
package kd.taxc.tcret.mservice.tds;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.mservice.api.TdsTaxSourceService;

public class TdsTaxSourceServiceImpl implements TdsTaxSourceService {
    @Override
    public Map<String, Object> getTdsTaxSourceInfoBySbbId(Long tdsSbbId) {
        List<Map<String, Object>> taxSourceList = TdsTaxSourceServiceHelper.getTdsTaxSourceInfoBySbbId(tdsSbbId);
        // Fixed arguments true, "200" and an empty string accompany the list, so no failure result
        // is built here.
        return ServiceResultUtils.returnResultHandler(true, "200", "", taxSourceList);
    }
}
