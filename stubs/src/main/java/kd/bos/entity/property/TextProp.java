// Stand-in for the platform type kd.bos.entity.property.TextProp: a text field (metadata type "text").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 文本字段。
 */
public class TextProp extends DynamicProperty {

    public TextProp(String name, String displayName) {
        super(name, displayName);
    }
}
