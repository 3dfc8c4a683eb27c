// 税务公共库 kd.taxc.bdtaxr 替身：元数据工具。
package kd.taxc.bdtaxr.common.util.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

    /**
     * 实体类型；实体不存在时抛出异常
     */
    public static DynamicObjectType getEntityById(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId);
    }
}
