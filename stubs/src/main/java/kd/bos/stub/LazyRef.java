// The stand-in's own storage: a reference read from the store, loaded on first access.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 从存储中读出的引用值（实体标识 + id）。DynamicObject 在第一次访问时才读取被引用的行；
 * 只读 id 时不读取。
 */
public final class LazyRef {

    private final String entity;

    private final long id;

    public LazyRef(String entity, long id) {
        this.entity = entity;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * @return 被引用的行；存储中没有这一行时为只有 id 的对象
     */
    public DynamicObject load() {
        return H2Store.loadRef(EntityMeta.get(entity), id);
    }
}
