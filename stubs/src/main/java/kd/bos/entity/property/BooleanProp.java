// Stand-in for the platform type kd.bos.entity.property.BooleanProp: a boolean field (metadata type "boolean").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 布尔字段。
 */
public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name, String displayName) {
        super(name, displayName);
    }
}
