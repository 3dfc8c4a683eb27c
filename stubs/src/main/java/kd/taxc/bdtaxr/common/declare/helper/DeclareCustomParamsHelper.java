// 税务公共库 kd.taxc.bdtaxr 替身：申报请求参数。
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DeclareCustomParamsHelper {

    /**
     * 由纳税信息生成申报请求模型 json，放入 declareRequestData
     */
    public static void setDeclareRequestData(DynamicObject nsrxx, Map<String, Object> result) {
        DeclareRequestModel model = new DeclareRequestModel();
        model.setId(nsrxx.getLong("id"));
        model.setTemplateId(nsrxx.getLong("templateid"));
        result.put("declareRequestData", SerializationUtils.toJsonString(model));
    }
}
