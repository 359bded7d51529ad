// Stand-in for the platform type kd.bos.bill.BillOperationStatus: status of a bill form.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW, EDIT
}
