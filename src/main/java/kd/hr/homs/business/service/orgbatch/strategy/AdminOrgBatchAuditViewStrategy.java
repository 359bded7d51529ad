/*
 * Prepares the batch-change bill form for the audited state. The bill is locked to view status,
 * save and every submit button are hidden, and the right split panel is opened. Because isEdit
 * here returns false with no condition, handleViewElement takes the read-only branch: batch
 * operations, flexpanelap4 and the entry operation columns are hidden, and the operation detail
 * columns are shown instead.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;

public  class  AdminOrgBatchAuditViewStrategy implements IAdminOrgBatchViewStrategy {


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
        // Passing false to hidePanel leaves the right side of splitcontainerap shown, which is
        // where the history is expanded.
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
     * No input is consulted, so an audited bill's entries never become editable, whatever the
     * workflow context or custom parameters.
     */
    @Override
    public Boolean isEdit(IFormView formView) {
        return false;

    }
}
