// Stand-in for the platform type kd.hr.hbp.common.model.MultiLangEnumBridge: a multi-language text of an enum constant.
package kd.hr.hbp.common.model;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String text;

    private final String resId;

    private final String project;

    public MultiLangEnumBridge(String text, String resId, String project) {
        this.text = text;
        this.resId = resId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resId, project);
    }
}
