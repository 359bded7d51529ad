// Stand-in for the platform type kd.bos.dataentity.entity.DynamicObjectCollection: a list of DynamicObject rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * 动态对象集合（分录行、多选基础资料项等）。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
