/*
 * Prepares the batch-change bill form while it is under approval. The bill is always set to view
 * status, save and all submit buttons are hidden, and the right split panel is shown. isEdit then
 * chooses between showing the entry toolbar and operation columns, or hiding them and showing the
 * read-only operation detail columns instead. Its decision rests on the app id, the task type
 * cached on the parent page, and an isEdit custom parameter.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;

public  class  AdminOrgBatchAuditingViewStrategy implements IAdminOrgBatchViewStrategy {


    @Override
    public void handleViewElement(IFormView formView) {
        ((BillView)formView).setBillStatus(BillOperationStatus.VIEW);

        // 1、按钮处理
        formView.setVisible(Boolean.FALSE, "bar_save");
        formView.setVisible(Boolean.FALSE, "bar_submit");
        formView.setVisible(Boolean.FALSE, "bar_unsubmit");
        formView.setVisible(Boolean.FALSE, "bar_submiteffect");

        // 2、历史左右展开
        SplitContainer splitContainer = formView.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.right, false);

        // 3、单据体按钮设置是否可编辑
        if (isEdit(formView)) {
            formView.setVisible(Boolean.TRUE, "entryentity_bar_flex");
            formView.setVisible(Boolean.TRUE, "operationcolumnap_add", "operationcolumnap_parent",
                    "operationcolumnap_info", "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split");

            formView.setVisible(Boolean.FALSE, "operationdetail_add", "operationdetail_info", "operationdetail_parent",
                    "operationdetail_merge", "operationdetail_split");
        } else {
            /* 隐藏批量操作、单据体操作列、单据体工具栏*/
            formView.setVisible(Boolean.FALSE, BATCH_OPERATE_BUTTON);
            formView.setVisible(Boolean.FALSE, "flexpanelap4");
            formView.setVisible(Boolean.FALSE, "operationcolumnap_add", "operationcolumnap_parent",
                    "operationcolumnap_info", "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split");

            formView.setVisible(Boolean.TRUE, "operationdetail_add", "operationdetail_info", "operationdetail_parent",
                    "operationdetail_merge", "operationdetail_split");
        }
    }

    /**
     * All three conditions must hold: app id wftask, parent task type toHandle, and an isEdit
     * parameter that is exactly "1". Example: a workflow to-do opened with no isEdit parameter
     * gives false, whereas the submit strategy treats the same case as editable for non-chart
     * forms.
     */
    @Override
    public Boolean isEdit(IFormView formView) {
        //工作流待办且显式授权可编辑时，单据体可编辑
        String parentPageId = formView.getFormShowParameter().getParentPageId();
        // 获取不到页面ID-视为不可修改
        if(HRStringUtils.isEmpty(parentPageId)){
            return false;
        }
        // The parent view is fetched without plugins only to read the tasktype entry in its page
        // cache.
        IFormView parentFormView = formView.getViewNoPlugin(parentPageId);
        String taskType = parentFormView.getPageCache().get("tasktype");
        Object isEdit = formView.getFormShowParameter().getCustomParams().get("isEdit");
        LOGGER.info("AdminOrgBatchAuditingViewStrategy taskType:{}, isEdit:{}", taskType, isEdit);
        return HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
                && "toHandle".equals(taskType) && isEdit != null && HRStringUtils.equals("1", (String) isEdit);
    }
}
