package com.solrator.identityGuard.mobile.sdk;

/**
 * One name/value line of a transaction, such as "amount" and its value.
 */
public class TransactionDetail {

    private String detail;
    private String value;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
