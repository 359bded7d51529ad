// Stand-in for the platform type kd.bos.dataentity.metadata.IDataEntityProperty: a property (field) of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 实体属性（字段）。
 */
public interface IDataEntityProperty {

    /**
     * @return 字段标识
     */
    String getName();

    /**
     * @return 字段显示名称
     */
    ILocaleString getDisplayName();
}
