/*
 * Synchronizes a Cognito Sync dataset as soon as it is constructed and sends the outcome to a
 * RefreshPage callback. Success delivers the updated records, a conflict delivers every record in
 * the dataset, and a failure delivers the exception. The callbacks may run after the constructor
 * returns.
 */
package com.zensarel.cognito;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.List;

/**
 * Logic for synchronize the Data from the Application to the server and from the server to Application.
 */
public class DataSynchronization {

    private Dataset dataSetSync;
    private RefreshPage refreshPage;
    private Context context;

    public DataSynchronization(RefreshPage refreshPageCall, Dataset dataSetSend) {
        this.dataSetSync = dataSetSend;
        // Set before synchronize is called, so every callback finds the page already stored.
        this.refreshPage = refreshPageCall;
        dataSetSend.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                // Passes the dataset given to the constructor together with the records the sync
                // updated.
                refreshPage.getDataSetAndRecord(dataSetSend, updatedRecords);
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                // Sends every record the dataset holds, not the conflict pairs, and returns false,
                // which under the callback's contract means the conflicts were not resolved.
                refreshPage.getDataSetAndRecord(dataset, dataset.getAllRecords());
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                // Returning true accepts the remote deletion of the dataset; the page is not told.
                return true;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                // Returning false declines the merge, and the page is not told.
                return false;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                refreshPage.failure(dse);
            }
        });
    }

    /**
     * Interface to be implemented by the calling class.
     */
    public interface RefreshPage {
        /**
         * Called on success with the updated records, and on conflict with all of the dataset's
         * records.
         */
        void getDataSetAndRecord(Dataset dataset, List<Record> recordsData);

        void failure(DataStorageException dse);
    }
}
