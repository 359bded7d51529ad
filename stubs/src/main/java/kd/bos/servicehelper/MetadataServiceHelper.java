// Stand-in for the platform type kd.bos.servicehelper.MetadataServiceHelper: entity types from the stand-in's metadata files.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityMeta;

/**
 * 元数据服务。
 */
public class MetadataServiceHelper {

    /**
     * @param entityNumber 实体标识
     * @return 该实体的类型
     */
    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return EntityMeta.get(entityNumber).getType();
    }
}
