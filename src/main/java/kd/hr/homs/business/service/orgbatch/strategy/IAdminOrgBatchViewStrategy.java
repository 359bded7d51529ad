/*
 * Defines the contract each audit-status view strategy implements: handleViewElement adjusts the
 * form view, while isEdit and unLockField are defaults an implementation can override. The string
 * constants give implementations shared identifiers to pass to the view.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 行政组织批量操作单据界面策略
 */
public interface IAdminOrgBatchViewStrategy {

    Log LOGGER = LogFactory.getLog(IAdminOrgBatchViewStrategy.class);

    String PARENT = "parent";
    String BAR_SAVE = "bar_save";
    String BAR_SUBMIT = "bar_submit";
    String BAR_SUBMIT_EFFECT = "bar_submiteffect";
    String BAR_UN_SUBMIT = "bar_unsubmit";
    String OPERATION_COLUMN_AP_ADD ="operationcolumnap_add";
    String OPERATION_COLUMN_AP_PARENT = "operationcolumnap_parent";
    String OPERATION_COLUMN_AP_INFO = "operationcolumnap_info";
    String OPERATION_COLUMN_AP_DISABLE = "operationcolumnap_disable";
    String OPERATION_COLUMN_AP_MERGE = "operationcolumnap_merge";
    String OPERATION_COLUMN_AP_SPLIT = "operationcolumnap_split";
    String ENTRY_ENTITY_BAR_FLEX = "entryentity_bar_flex";
    String OPERATION_DETAIL_ADD = "operationdetail_add";
    String OPERATION_DETAIL_INFO = "operationdetail_info";
    String OPERATION_DETAIL_PARENT = "operationdetail_parent";
    String OPERATION_DETAIL_MERGE = "operationdetail_merge";
    String OPERATION_DETAIL_SPLIT = "operationdetail_split";

    String CREATE_MAGIC = "create_magic";
    /**
     * Interface fields are implicitly public static final, so the reference is fixed but every
     * implementation sees the same array instance.
     */
    String[] BATCH_OPERATE_BUTTON = new String[]{"org_add", "info_chg", "parent_chg", "org_disable", "toolbarap", "del_row", "org_merge", "org_split"};
    String FLEX_PANEL_AP4 = "flexpanelap4";
    String FLEX_TITLE_PANEL = "titlepanelflex";
    /**
     * 处理单据界面
     * @param formView 视图
     */
    void handleViewElement(IFormView formView);

    /**
     * 界面是否可编辑
     * @param formView 视图
     * @return 是否可编辑
     */
    default Boolean isEdit(IFormView formView) {
        // Editable by default, so the context's isEdit returns true for any registered status
        // whose strategy does not override this.
        return true;
    }

    /**
     * 界面字段解锁
     * @param formView 视图
     * @param propNames 待解锁字段
     */
    default void unLockField(IFormView formView, String... propNames) {
        // Each name gets its own fresh map holding key "l" with value 0, which is passed to
        // updateControlMetadata; with no names the loop does nothing.
        for (String propName : propNames) {
            Map<String, Object> prop = Maps.newHashMapWithExpectedSize(16);
            prop.put("l", 0);
            formView.updateControlMetadata(propName, prop);
        }
    }
}
