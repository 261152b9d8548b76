package com.zensarel.data.preference;

/**
 * Names of the Cognito Sync datasets the app keeps per user. The string in parentheses is the
 * dataset name passed to openOrCreateDataset.
 */
public enum DRBDataSet {
    CUSTOMER("CUSTOMER"),
    CUSTOMER_PLAN("CUSTOMER_PLAN"),
    WALLET("WALLET"),
    VACUUM("VACUUM");

    private String text;

    DRBDataSet(String text) {
        this.text = text;
    }

    public String getKey() {
        return text;
    }
}
