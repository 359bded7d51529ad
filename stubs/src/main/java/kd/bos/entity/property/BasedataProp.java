// Stand-in for the platform type kd.bos.entity.property.BasedataProp: a reference to one row of another entity (metadata type "ref").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 基础资料字段：引用另一实体的一行。值为引用的 DynamicObject，或仅为其 id（Long）。
 */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    /**
     * @param baseEntityId 引用的实体标识，可为 null（未声明）
     */
    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName);
        this.baseEntityId = baseEntityId;
    }

    /**
     * @return 引用的实体标识，未声明时为 null
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
