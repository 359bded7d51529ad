// The stand-in's own settings: rows {key, value} of the stand-in entity stub_setting in the data set.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StubSettings {

    /**
     * 设置值，未配置时为 null。
     */
    public static String get(String key) {
        DynamicObjectCollection rows = new HRBaseServiceHelper("stub_setting")
                .queryOriginalCollection("value", new QFilter[]{new QFilter("key", "=", key)});
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }
}
