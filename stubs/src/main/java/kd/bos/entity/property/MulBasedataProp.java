// Stand-in for the platform type kd.bos.entity.property.MulBasedataProp: a multi-select reference (metadata type "mref").
package kd.bos.entity.property;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 多选基础资料字段：值为 MulBasedataDynamicObjectCollection，每一项有
 * fbasedataid（引用的对象）和 fbasedataid_id（引用的 id）。
 */
public class MulBasedataProp extends DynamicProperty {

    private final String baseEntityId;

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name, Arrays.asList(
                new BasedataProp("fbasedataid", displayName, baseEntityId),
                new LongProp("fbasedataid_id", null)));
    }

    /**
     * @return 引用的实体标识
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /**
     * @return 集合中每一项的类型
     */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
