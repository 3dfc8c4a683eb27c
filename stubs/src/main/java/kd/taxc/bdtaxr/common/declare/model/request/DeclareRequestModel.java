// 税务公共库 kd.taxc.bdtaxr 替身：申报请求模型。
package kd.taxc.bdtaxr.common.declare.model.request;

public class DeclareRequestModel {

    private Long id;
    private Long templateId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}
