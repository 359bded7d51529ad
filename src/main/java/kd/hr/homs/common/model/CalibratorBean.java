package kd.hr.homs.common.model;

import java.util.Arrays;
import java.util.MissingFormatArgumentException;

/**
 * 校验结果：一条校验提示
 * 保存资源编码、提示文本（可带 %s 或 %1$s 占位符）及其参数，格式化在取提示时进行。
 */
public class CalibratorBean {

    /**
     * 资源编码，如 "OrgEffectDateCheckServiceImpl_1"；提示已格式化时为空
     */
    private String code;

    /**
     * 提示文本（模板）
     */
    private String message;

    /**
     * 占位符参数
     */
    private Object[] params;

    /**
     * @param message 已格式化的提示
     */
    public CalibratorBean(String message) {
        this(null, message);
    }

    /**
     * @param code    资源编码
     * @param message 提示文本，可带占位符
     * @param params  占位符参数
     */
    public CalibratorBean(String code, String message, Object... params) {
        this.code = code;
        this.message = message;
        this.params = params == null ? new Object[0] : params;
    }

    public String getCode() {
        return code;
    }

    public Object[] getParams() {
        return params;
    }

    /**
     * 格式化后的提示。没有参数时原样返回文本；参数少于占位符时，缺少的占位符按空串填充。
     */
    public String getMessage() {
        if (message == null || params.length == 0) {
            return message;
        }
        try {
            return String.format(message, params);
        } catch (MissingFormatArgumentException e) {
            // 每个占位符至少有一个 '%'，按 '%' 的个数补足空串参数（多余的参数会被忽略）
            int percentCount = message.length() - message.replace("%", "").length();
            Object[] padded = Arrays.copyOf(params, params.length + percentCount);
            Arrays.fill(padded, params.length, padded.length, "");
            return String.format(message, padded);
        }
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
