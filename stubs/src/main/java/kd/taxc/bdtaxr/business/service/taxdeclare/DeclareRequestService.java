// 税务公共库 kd.taxc.bdtaxr 替身：申报请求服务。
package kd.taxc.bdtaxr.business.service.taxdeclare;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface DeclareRequestService {

    DeclareRequestModel build(String declareRequestData);
}
