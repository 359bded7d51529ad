// Stand-in for the platform type kd.bos.dataentity.entity.ILocaleString: a multi-language text, language code -> text.
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * 多语言文本：key 为语言编码（"zh_CN" 为当前语言），value 为该语言的文本。
 */
public interface ILocaleString extends Map<String, String> {

    /**
     * @return 当前语言（zh_CN）的文本
     */
    String getLocaleValue();
}
