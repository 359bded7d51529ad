// Stand-in for the platform type kd.bos.orm.ORM: id generation from the stand-in's store.
package kd.bos.orm;

import kd.bos.stub.H2Store;

/**
 * ORM 入口，这里只提供 id 生成。
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * @param entityNumber 实体标识
     * @return 新的唯一 id（取自存储中的序列，不与数据集中的 id 冲突）
     */
    public long genLongId(String entityNumber) {
        return H2Store.nextId();
    }
}
