/*
 * Rejects a declaration request that lacks an organisation id or an execute time.
 * DeclareServiceHelper.generate converts the id with Long.valueOf and derives every period from
 * the execute time.
 */
package kd.taxc.tcret.business.declare;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

/**
 * 申报请求校验
 */
public class RequestValidator {

    public static void validateDeclareRequest(DeclareRequest request) {
        if (StringUtil.isEmpty(request.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "RequestValidator_0", "taxc-tcret-mservice"));
        }
        if (request.getExecuteTime() == null) {
            throw new KDBizException(ResManager.loadKDString("申报日期不能为空", "RequestValidator_1", "taxc-tcret-mservice"));
        }
    }
}
