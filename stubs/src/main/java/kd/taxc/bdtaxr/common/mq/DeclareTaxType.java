// 税务公共库 kd.taxc.bdtaxr 替身：申报税种。
package kd.taxc.bdtaxr.common.mq;

import kd.bos.dataentity.resource.ResManager;

public enum DeclareTaxType {
    FCS("房产税", "DeclareTaxType_0"),
    CZTDSYS("城镇土地使用税", "DeclareTaxType_1"),
    YHS("印花税", "DeclareTaxType_2");

    private final String name;
    private final String resourceId;

    DeclareTaxType(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getLocalTaxName() {
        return ResManager.loadKDString(name, resourceId, "taxc-bdtaxr-common");
    }
}
