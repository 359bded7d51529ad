// Stand-in for the platform type kd.bos.dataentity.resource.ResManager: returns the given (zh_CN) text, no resource files.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * 返回传入的文本；仅当给出非空参数时才用 String.format 格式化。
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project) {
        return text;
    }
}
