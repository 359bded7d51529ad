// Stand-in for the platform type kd.bos.dataentity.entity.LocaleString: the ILocaleString implementation.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

/**
 * 多语言文本的实现，按加入顺序保存各语言的文本。
 */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** 当前语言 */
    private static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
        super();
    }

    /**
     * @param value 当前语言（zh_CN）的文本
     */
    public LocaleString(String value) {
        super();
        put(CURRENT_LANG, value);
    }

    /**
     * The stub always reads the zh_CN entry, whatever the current user's language, so text stored
     * under any other language code is never returned here.
     */
    @Override
    public String getLocaleValue() {
        return get(CURRENT_LANG);
    }

    /**
     * 当前语言的文本，没有时为空串。
     */
    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
