// 金蝶云苍穹平台 kd.bos 替身：实体元数据缓存，读资源 metadata/platform.properties 与 metadata/tcret.properties。
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Properties META = new Properties();

    static {
        for (String file : new String[] {"metadata/platform.properties", "metadata/tcret.properties"}) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    META.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /**
     * 实体类型；实体不存在时抛出异常
     */
    public static DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = DynamicObjectType.of(entityName, META);
        if (type == null) {
            throw new IllegalArgumentException("entity not found: " + entityName);
        }
        return type;
    }
}
