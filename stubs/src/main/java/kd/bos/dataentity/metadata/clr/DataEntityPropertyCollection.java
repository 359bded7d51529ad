// Stand-in for the platform type kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the properties of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体属性集合，按声明顺序迭代，可按名称取属性。
 */
public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DataEntityPropertyCollection(List<IDataEntityProperty> properties) {
        for (IDataEntityProperty property : properties) {
            this.properties.put(property.getName(), property);
        }
    }

    /**
     * @param name 属性名
     * @return 属性，不存在时为 null
     */
    public IDataEntityProperty get(String name) {
        return properties.get(name);
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return properties.values().iterator();
    }
}
