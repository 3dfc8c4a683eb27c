// 税务公共库 kd.taxc.bdtaxr 替身：实体字段。
package kd.taxc.bdtaxr.common.util.metadata.domain;

public class EntityField {

    private final String fieldType;

    public EntityField(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }
}
