/*
 * Fetches the tax source records for a given id through a helper and wraps the list in a success
 * result map.
 */
package kd.taxc.tcret.mservice.yhs;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.mservice.api.YhsTaxSourceService;

public class YhsTaxSourceServiceImpl implements YhsTaxSourceService {
    @Override
    public Map<String, Object> getYhsTaxSourceInfoBySbbId(Long yhsSbbId) {
        List<Map<String, Object>> taxSourceList = YhsTaxSourceServiceHelper.getYhsTaxSourceInfoBySbbId(yhsSbbId);
        // Success, code "200" and an empty message are passed unconditionally, so an empty list
        // from the helper is still returned as a success.
        return ServiceResultUtils.returnResultHandler(true, "200", "", taxSourceList);
    }
}
