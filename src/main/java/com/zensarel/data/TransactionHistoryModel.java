package com.zensarel.data;

/**
 * One row of the transaction history list: date, time and location name.
 */
public class TransactionHistoryModel {

    private String date;
    private String time;
    private String locationName;

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getLocationName() {
        return locationName;
    }
}
