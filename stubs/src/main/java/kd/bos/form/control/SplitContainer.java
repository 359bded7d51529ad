// Stand-in for the platform type kd.bos.form.control.SplitContainer: records which panels were hidden or shown.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer {

    private final String key;

    private final Map<SplitDirection, Boolean> hiddenPanels = new EnumMap<>(SplitDirection.class);

    public SplitContainer(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        hiddenPanels.put(direction, hide);
    }

    /**
     * 每个方向最后一次 hidePanel 的取值。
     */
    public Map<SplitDirection, Boolean> getHiddenPanels() {
        return hiddenPanels;
    }
}
