// Stand-in for the platform type kd.bos.entity.property.MuliLangTextProp: a multi-language text field (metadata type "mltext"), value ILocaleString.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 多语言文本字段，值为 ILocaleString。
 */
public class MuliLangTextProp extends DynamicProperty {

    public MuliLangTextProp(String name, String displayName) {
        super(name, displayName);
    }
}
