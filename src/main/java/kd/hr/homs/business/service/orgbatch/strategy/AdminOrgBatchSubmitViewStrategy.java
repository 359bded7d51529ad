/*
 * Sets up the batch-change bill form once it has been submitted. Save, submit and submit-effect
 * are hidden, unsubmit is shown, and the right split panel is opened. isEdit then picks one of two
 * layouts. The view-status layout shows operation details. The edit-status layout shows batch
 * operations and the entry toolbar, hides the title and theme areas, flags the show parameter as
 * submitted and unlocks five header fields. Editing is possible only inside a wftask to-do, with a
 * stricter rule for the chart bill form.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgBatchSubmitViewStrategy implements IAdminOrgBatchViewStrategy {

    @Override
    public void handleViewElement(IFormView formView) {
        // 1、按钮处理
        formView.setVisible(Boolean.FALSE, "bar_save");
        formView.setVisible(Boolean.FALSE, "bar_submit");
        formView.setVisible(Boolean.TRUE, "bar_unsubmit");
        formView.setVisible(Boolean.FALSE, "bar_submiteffect");

        // 2、历史左右展开
        SplitContainer AdminOrgContainerControl = formView.getControl("splitcontainerap");
        AdminOrgContainerControl.hidePanel(SplitDirection.right, false);

        // 3、单据体按钮设置是否可编辑
        // In read-only mode the bill status is set to VIEW and the entries show operation details;
        // in edit mode the status is set to EDIT.
        if (!isEdit(formView)) {
            ((BillView)formView).setBillStatus(BillOperationStatus.VIEW);
            formView.setVisible(Boolean.TRUE, "operationdetail_add", "operationdetail_info", "operationdetail_parent",
                    "operationdetail_merge", "operationdetail_split");
            formView.setVisible(Boolean.FALSE, "operationcolumnap_add", "operationcolumnap_parent",
                    "operationcolumnap_info", "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split");
            /* 隐藏批量操作、单据体操作列、单据体工具栏*/
            formView.setVisible(Boolean.FALSE, BATCH_OPERATE_BUTTON);
            formView.setVisible(Boolean.FALSE, "flexpanelap4");
        } else {
            ((BillView)formView).setBillStatus(BillOperationStatus.EDIT);
            formView.setVisible(Boolean.FALSE, "operationdetail_add", "operationdetail_info", "operationdetail_parent",
                    "operationdetail_merge", "operationdetail_split");
            formView.setVisible(Boolean.TRUE, "operationcolumnap_add", "operationcolumnap_parent",
                    "operationcolumnap_info", "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split");
            formView.setVisible(Boolean.TRUE, BATCH_OPERATE_BUTTON);
            formView.setVisible(Boolean.TRUE, "entryentity_bar_flex");
            //隐藏单据标题
            formView.setVisible(Boolean.FALSE,"titlepanelflex");
            //隐藏主从主题
            formView.setVisible(Boolean.FALSE,"create_magic","toolbarap");
            //标记单据已提交或送审
            formView.getFormShowParameter().setCustomParam("istoapplyorapplyed", Boolean.TRUE);
            unLockField(formView, "dispatchnumber","dispatchname","disorg", "effdt", "description");
        }
    }

    /**
     * This requires a parent page id, app id wftask and task type toHandle. For
     * homs_orgbatchchartbill the isEdit parameter must be exactly "1", while for any other form a
     * missing isEdit also counts as editable. Example: a wftask to-do with toHandle and no isEdit
     * gives false for the chart bill but true for another form id.
     */
    @Override
    public Boolean isEdit(IFormView formView) {
        //工作流待办且授权可编辑时，单据体可编辑
        String parentPageId = formView.getFormShowParameter().getParentPageId();
        // 获取不到页面ID-视为不可修改
        if(HRStringUtils.isEmpty(parentPageId)){
            return false;
        }
        IFormView parentFormView = formView.getViewNoPlugin(parentPageId);
        Object isEdit = formView.getFormShowParameter().getCustomParams().get("isEdit");
        String taskType = parentFormView.getPageCache().get("tasktype");
        String formId = formView.getFormShowParameter().getFormId();
        LOGGER.info("AdminOrgBatchSubmitViewStrategy formId:{}, isEdit:{}, taskType:{}", formId, isEdit, taskType);
        // 图表单据须显式传入可编辑参数
        if("homs_orgbatchchartbill".equals(formId)){
            return HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
                    && "toHandle".equals(taskType) && isEdit != null && HRStringUtils.equals("1", (String) isEdit);
        }else{
            return HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
                    && "toHandle".equals(taskType) && (isEdit == null || HRStringUtils.equals("1", (String) isEdit));
        }
    }
}
