// Stand-in for the platform type kd.hr.haos.common.constants.MultiLangEnum: display names of language codes.
package kd.hr.haos.common.constants;

public enum MultiLangEnum {
    zh_CN("中文");

    private final String langName;

    MultiLangEnum(String langName) {
        this.langName = langName;
    }

    /**
     * 语言编码的显示名；未知编码原样返回。
     */
    public static String getName(String code) {
        for (MultiLangEnum lang : values()) {
            if (lang.name().equals(code)) {
                return lang.langName;
            }
        }
        return code;
    }
}
