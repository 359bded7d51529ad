// Stand-in for the platform type kd.bos.entity.property.DateTimeProp: a date-time field (metadata type "datetime").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 日期时间字段。
 */
public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, String displayName) {
        super(name, displayName);
    }
}
