/*
 * Sets up the batch-change bill form after the bill has been rejected back to the submitter.
 * isEdit combines a modify-permission check with the workflow context. handleViewElement then
 * either locks the bill to view status with the operation details shown, or sets edit status and
 * shows save, the operation columns and the entry toolbar. In both cases submit and submit-effect
 * are made visible and unsubmit is hidden, so the bill can be sent again.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

public class AdminOrgBatchRejectToSubmitViewStrategy implements IAdminOrgBatchViewStrategy {

    private static final Log LOG = LogFactory.getLog(AdminOrgBatchRejectToSubmitViewStrategy.class);


    @Override
    public void handleViewElement(IFormView formView) {
        LOG.info("AdminOrgBatchRejectToSubmitViewStrategy handleViewElement begin!");
        // In the read-only branch the operation detail columns are shown, while the operation
        // columns, batch operations and flexpanelap4 are hidden.
        if (!isEdit(formView)) {
            LOG.info("AdminOrgBatchRejectToSubmitViewStrategy view status");
            ((BillView)formView).setBillStatus(BillOperationStatus.VIEW);
            formView.setVisible(Boolean.FALSE, "bar_save");
            formView.setVisible(Boolean.TRUE, "operationdetail_add", "operationdetail_info", "operationdetail_parent",
                    "operationdetail_merge", "operationdetail_split");
            formView.setVisible(Boolean.FALSE, "operationcolumnap_add", "operationcolumnap_parent",
                    "operationcolumnap_info", "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split");
            formView.setVisible(Boolean.FALSE, BATCH_OPERATE_BUTTON);
            formView.setVisible(Boolean.FALSE, "flexpanelap4");
        } else {
            LOG.info("AdminOrgBatchRejectToSubmitViewStrategy edit status");
            ((BillView)formView).setBillStatus(BillOperationStatus.EDIT);
            formView.setVisible(Boolean.TRUE, "bar_save");
            //隐藏单据体操作详情，显示单据体操作列
            formView.setVisible(Boolean.FALSE, "operationdetail_add", "operationdetail_info", "operationdetail_parent",
                    "operationdetail_merge", "operationdetail_split");
            formView.setVisible(Boolean.TRUE, "operationcolumnap_add", "operationcolumnap_parent",
                    "operationcolumnap_info", "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split");
            formView.setVisible(Boolean.TRUE, "entryentity_bar_flex");
        }
        //显示提交和提交生效按钮，隐藏撤销提交按钮
        formView.setVisible(Boolean.TRUE, "bar_submit");
        formView.setVisible(Boolean.FALSE, "bar_unsubmit");
        formView.setVisible(Boolean.TRUE, "bar_submiteffect");
    }

    /**
     * Without modify permission on homs_orgbatchchgbill the result is false. With it, any app
     * other than wftask is editable straight away. Inside wftask a parent page id is required, the
     * task type must be toHandle, and a missing isEdit parameter counts as allowed. Example: a
     * to-do opened with isEdit "0" gives false, while one opened with no isEdit gives true.
     */
    @Override
    public Boolean isEdit(IFormView formView) {
        LOG.info("AdminOrgBatchRejectToSubmitViewStrategy isEdit begin!");
        if (AdminOrgBatchChgHelper.getIsHasModifyPerm("homs_orgbatchchgbill")) {
            if(!HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")){
                return true;
            }
            String parentPageId = formView.getFormShowParameter().getParentPageId();
            // 获取不到页面ID-视为不可修改
            if (HRStringUtils.isEmpty(parentPageId)) {
                return false;
            }
            // The parent view is loaded without plugins only to read the tasktype held in its page
            // cache.
            IFormView parentFormView = formView.getViewNoPlugin(parentPageId);
            String taskType = parentFormView.getPageCache().get("tasktype");
            Object isEdit = formView.getFormShowParameter().getCustomParams().get("isEdit");
            LOG.info("AdminOrgBatchRejectToSubmitViewStrategy isEdit:{}, taskType:{}", isEdit, taskType);
            return "toHandle".equals(taskType) && (isEdit == null || HRStringUtils.equals("1", (String) isEdit));
        }
        return false;
    }
}
