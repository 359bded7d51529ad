// Stand-in for the platform type kd.bos.form.IFormView: the form view the screen strategies work on.
package kd.bos.form;

import java.util.Map;

public interface IFormView {

    void setVisible(Boolean visible, String... keys);

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);
}
