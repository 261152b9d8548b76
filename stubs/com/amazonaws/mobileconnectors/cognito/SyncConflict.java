/* Stand-in for the AWS Mobile SDK class SyncConflict: a record changed both on the device and in
 * the synchronized copy since the device last synchronized it. */
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {

    private final Record remoteRecord;
    private final Record localRecord;

    SyncConflict(Record remoteRecord, Record localRecord) {
        this.remoteRecord = remoteRecord;
        this.localRecord = localRecord;
    }

    public Record getLocalRecord() {
        return localRecord;
    }

    /**
     * The device's value, to be passed to Dataset.resolve so that it replaces the synchronized one.
     */
    public Record resolveWithLocalRecord() {
        return new Record(localRecord.getKey(), localRecord.getValue(), remoteRecord.getSyncCount(), true);
    }
}
