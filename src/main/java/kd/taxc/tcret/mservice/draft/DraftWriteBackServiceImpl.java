/*
 * Service adapter that forwards the given ids to the business-layer write-back routine, fixing the
 * field to "declarestatus" and the value to "editing".
 */
package kd.taxc.tcret.mservice.draft;

import java.util.List;

import kd.taxc.tcret.mservice.api.DraftWriteBackService;

public class DraftWriteBackServiceImpl implements DraftWriteBackService {
    @Override
    public void writeBackDeclareReportByField(List<Object> pkIds) {
        kd.taxc.tcret.business.draft.DraftWriteBackService.writeBackDeclareReportByField(pkIds, "declarestatus", "editing");
    }
}
