// Stand-in for the platform type kd.bos.entity.property.IntegerProp: an integer field (metadata type "int").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 整数字段。
 */
public class IntegerProp extends DynamicProperty {

    public IntegerProp(String name, String displayName) {
        super(name, displayName);
    }
}
