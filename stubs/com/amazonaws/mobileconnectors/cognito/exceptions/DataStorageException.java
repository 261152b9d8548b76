/* Stand-in for the AWS Mobile SDK class DataStorageException: a dataset synchronization that could
 * not complete. */
package com.amazonaws.mobileconnectors.cognito.exceptions;

public class DataStorageException extends RuntimeException {

    public DataStorageException(String message) {
        super(message);
    }
}
