package kd.hr.homs.common.model;

/**
 * 校验结果：一条校验提示
 * 保存提示文本（可带 %s 或 %1$s 占位符）及其参数，格式化在取提示时进行。
 */
public class CalibratorBean {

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
     * @param code    资源编码，如 "OrgEffectDateCheckServiceImpl_1"
     * @param message 提示文本，可带占位符
     * @param params  占位符参数
     */
    public CalibratorBean(String code, String message, Object... params) {
        this.message = message;
        this.params = params == null ? new Object[0] : params;
    }

    /**
     * 格式化后的提示；没有参数时原样返回文本
     */
    public String getMessage() {
        if (message == null || params.length == 0) {
            return message;
        }
        return String.format(message, params);
    }
}
