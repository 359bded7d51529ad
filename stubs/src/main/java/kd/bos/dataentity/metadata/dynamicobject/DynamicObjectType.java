// Stand-in for the platform type kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of an entity, entry row or multi-select item.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 动态实体类型：实体的类型名为实体标识，分录行的类型名为分录标识。
 */
public class DynamicObjectType {

    private final String name;

    private final DataEntityPropertyCollection properties;

    public DynamicObjectType(String name, List<IDataEntityProperty> properties) {
        this.name = name;
        this.properties = new DataEntityPropertyCollection(properties);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * @param name 属性名
     * @return 属性，不存在时为 null
     */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }
}
