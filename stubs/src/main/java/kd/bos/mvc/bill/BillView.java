// Stand-in for the platform type kd.bos.mvc.bill.BillView: a bill form view that records what is done to it.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.SplitContainer;

public class BillView implements IFormView {

    /** 按页面id登记的视图，供 getViewNoPlugin 查找 */
    private static final Map<String, IFormView> VIEWS = new HashMap<>();

    private final FormShowParameter formShowParameter = new FormShowParameter();

    private BillOperationStatus billStatus;

    private final Map<String, Boolean> visibility = new LinkedHashMap<>();

    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final IPageCache pageCache = new MapPageCache();

    /**
     * 按此页面id登记本视图。
     */
    public void setPageId(String pageId) {
        // getViewNoPlugin finds only views registered here with setPageId, kept in one static map
        // shared by all instances.
        VIEWS.put(pageId, this);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    /**
     * 各控件最后一次设置的可见性，按首次设置的顺序。
     */
    public Map<String, Boolean> getVisibility() {
        return visibility;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        // Any key gives a new SplitContainer in this stub, unlike the platform, which returns the
        // form's control with that key.
        return (T) new SplitContainer();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    /**
     * 各控件更新过的元数据（如 "l" 为 0 表示解锁）。
     */
    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // This stub only records the parameter and no form opens, unlike the platform.
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** 页面缓存：一个字符串 Map */
    private static class MapPageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
