/* Stand-in for the AWS Mobile SDK class Record: one key/value of a dataset, with the sync count it
 * was last synchronized at and whether it was changed on the device since. */
package com.amazonaws.mobileconnectors.cognito;

public class Record {

    private final String key;
    private final String value;
    private final long syncCount;
    private final boolean modified;

    Record(String key, String value, long syncCount, boolean modified) {
        this.key = key;
        this.value = value;
        this.syncCount = syncCount;
        this.modified = modified;
    }

    public String getKey() {
        return key;
    }

    /**
     * The value, or null for a deleted record.
     */
    public String getValue() {
        return value;
    }

    public boolean isDeleted() {
        return value == null;
    }

    long getSyncCount() {
        return syncCount;
    }

    boolean isModified() {
        return modified;
    }
}
