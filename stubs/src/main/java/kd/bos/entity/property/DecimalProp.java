// Stand-in for the platform type kd.bos.entity.property.DecimalProp: a decimal field (metadata type "decimal").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 小数字段。
 */
public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, String displayName) {
        super(name, displayName);
    }
}
