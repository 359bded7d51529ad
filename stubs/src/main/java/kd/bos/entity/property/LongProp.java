// Stand-in for the platform type kd.bos.entity.property.LongProp: a long integer field (metadata type "long"; also the implicit id).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 长整数字段。
 */
public class LongProp extends DynamicProperty {

    public LongProp(String name, String displayName) {
        super(name, displayName);
    }
}
