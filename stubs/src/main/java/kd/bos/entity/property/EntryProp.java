// Stand-in for the platform type kd.bos.entity.property.EntryProp: an entry (sub-row collection) of an entity (metadata type "entry").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 分录字段：值为 DynamicObjectCollection，行的类型名为分录标识。
 */
public class EntryProp extends DynamicProperty {

    public EntryProp(String name, String displayName) {
        super(name, displayName);
    }
}
