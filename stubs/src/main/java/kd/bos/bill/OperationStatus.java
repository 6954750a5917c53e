/* Stand-in for the host platform: the state a bill opens in. */
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
