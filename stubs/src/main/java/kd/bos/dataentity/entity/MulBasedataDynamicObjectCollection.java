// Stand-in for the platform type kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection: the value of a multi-select reference field.
package kd.bos.dataentity.entity;

/**
 * 多选基础资料字段的值：每一项有 fbasedataid（引用的对象）和 fbasedataid_id（引用的 id）。
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;
}
