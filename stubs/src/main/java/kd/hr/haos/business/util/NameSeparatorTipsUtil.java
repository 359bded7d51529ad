// Stand-in for the platform type kd.hr.haos.business.util.NameSeparatorTipsUtil: the name separators are stub_setting "nameseparators".
package kd.hr.haos.business.util;

import kd.bos.stub.StubSettings;

public class NameSeparatorTipsUtil {

    /**
     * 配置的名称分隔符(每个字符一个)，未配置时为空串。
     */
    public String getAllSeparator() {
        String separators = StubSettings.get("nameseparators");
        return separators == null ? "" : separators;
    }
}
