package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

/**
 * View strategy for a saved draft. The draft is edited: save, submit and submit-effect are
 * available, and the entries show operation columns and batch buttons instead of details.
 */
public class AdminOrgBatchSaveViewStrategy implements IAdminOrgBatchViewStrategy {

    @Override
    public void handleViewElement(IFormView formView) {
        ((BillView)formView).setBillStatus(BillOperationStatus.EDIT);

        // 1、按钮处理：显示保存、提交和提交生效按钮，隐藏撤销提交按钮
        formView.setVisible(Boolean.TRUE, "bar_save");
        formView.setVisible(Boolean.TRUE, "bar_submit");
        formView.setVisible(Boolean.FALSE, "bar_unsubmit");
        formView.setVisible(Boolean.TRUE, "bar_submiteffect");

        // 2、单据体可编辑：显示单据体操作列和批量操作，隐藏单据体操作详情
        formView.setVisible(Boolean.TRUE, "operationcolumnap_add", "operationcolumnap_parent",
                "operationcolumnap_info", "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split");
        formView.setVisible(Boolean.TRUE, BATCH_OPERATE_BUTTON);
        formView.setVisible(Boolean.FALSE, "operationdetail_add", "operationdetail_info", "operationdetail_parent",
                "operationdetail_merge", "operationdetail_split");
    }
}
