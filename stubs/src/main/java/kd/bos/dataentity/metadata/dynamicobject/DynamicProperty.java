// Stand-in for the platform type kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: base class of the property classes.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态属性基类：字段标识和显示名称。具体的字段类型由子类表示。
 */
public abstract class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final ILocaleString displayName;

    protected DynamicProperty(String name, String displayName) {
        this.name = name;
        this.displayName = displayName == null ? new LocaleString() : new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ILocaleString getDisplayName() {
        return displayName;
    }
}
