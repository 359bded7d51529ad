// Stand-in for the platform type kd.bos.entity.property.DateProp: a date field (metadata type "date").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 日期字段。
 */
public class DateProp extends DynamicProperty {

    public DateProp(String name, String displayName) {
        super(name, displayName);
    }
}
