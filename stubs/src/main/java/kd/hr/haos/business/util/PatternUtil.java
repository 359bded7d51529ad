// Stand-in for the platform type kd.hr.haos.business.util.PatternUtil: tests names against the configured separators.
package kd.hr.haos.business.util;

public class PatternUtil {

    private final NameSeparatorTipsUtil separatorUtil = new NameSeparatorTipsUtil();

    /**
     * 名称含任一配置的分隔符时为true。
     */
    public boolean validName4Config(String name) {
        return name != null && separatorUtil.getAllSeparator().codePoints().anyMatch(c -> name.indexOf(c) >= 0);
    }
}
