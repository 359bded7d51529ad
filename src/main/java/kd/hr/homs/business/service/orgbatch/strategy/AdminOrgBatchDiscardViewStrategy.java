package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

/**
 * View strategy for a discarded bill. The bill is always read-only: no toolbar action is
 * available and the entries show operation details instead of operation columns.
 */
public class AdminOrgBatchDiscardViewStrategy implements IAdminOrgBatchViewStrategy {

    @Override
    public void handleViewElement(IFormView formView) {
        ((BillView)formView).setBillStatus(BillOperationStatus.VIEW);

        // 1、按钮处理
        formView.setVisible(Boolean.FALSE, "bar_save");
        formView.setVisible(Boolean.FALSE, "bar_submit");
        formView.setVisible(Boolean.FALSE, "bar_unsubmit");
        formView.setVisible(Boolean.FALSE, "bar_submiteffect");

        // 2、隐藏批量操作、单据体操作列，显示单据体操作详情
        formView.setVisible(Boolean.FALSE, BATCH_OPERATE_BUTTON);
        formView.setVisible(Boolean.FALSE, "flexpanelap4");
        formView.setVisible(Boolean.FALSE, "operationcolumnap_add", "operationcolumnap_parent",
                "operationcolumnap_info", "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split");
        formView.setVisible(Boolean.TRUE, "operationdetail_add", "operationdetail_info", "operationdetail_parent",
                "operationdetail_merge", "operationdetail_split");
    }

    @Override
    public Boolean isEdit(IFormView formView) {
        // A discarded bill is never editable.
        return false;
    }
}
