// Stand-in for the platform type kd.hr.hbp.common.util.HRDyObjectPropUtil: null-safe id of a DynamicObject.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    public static Long getId(DynamicObject dy) {
        return dy == null ? null : dy.getLong("id");
    }
}
