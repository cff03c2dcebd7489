package com.solrator.identityGuard.mobile.sdk;

/**
 * The parameters of a transaction push notification: the instance the transaction is for and the
 * transaction id.
 */
public class TransactionNotificationParams {

    private String instanceId;
    private String transactionId;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
