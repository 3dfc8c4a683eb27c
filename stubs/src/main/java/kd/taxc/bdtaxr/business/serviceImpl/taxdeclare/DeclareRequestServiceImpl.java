// 税务公共库 kd.taxc.bdtaxr 替身：申报请求服务，由 json 得请求模型。
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DeclareRequestServiceImpl implements DeclareRequestService {

    @Override
    public DeclareRequestModel build(String declareRequestData) {
        return SerializationUtils.fromJsonString(declareRequestData, DeclareRequestModel.class);
    }
}
