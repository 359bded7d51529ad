// Stand-in for the platform type kd.hr.haos.business.util.NameSeparatorTipsUtil: the name separators are stub_setting "nameseparators".
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class NameSeparatorTipsUtil {

    /**
     * 配置的名称分隔符(每个字符一个)，未配置时为空串。
     */
    public String getAllSeparator() {
        DynamicObjectCollection rows = new HRBaseServiceHelper("stub_setting")
                .queryOriginalCollection("value", new QFilter[]{new QFilter("key", "=", "nameseparators")});
        return rows.isEmpty() || rows.get(0).getString("value") == null ? "" : rows.get(0).getString("value");
    }
}
