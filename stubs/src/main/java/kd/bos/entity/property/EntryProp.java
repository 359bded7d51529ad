// Stand-in for the platform type kd.bos.entity.property.EntryProp: an entry (sub-row collection) of an entity (metadata type "entry").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 分录字段：值为 DynamicObjectCollection，行的类型名为分录标识。
 */
public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, String displayName, DynamicObjectType itemType) {
        super(name, displayName);
        this.itemType = itemType;
    }

    /**
     * @return 分录行的类型
     */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
