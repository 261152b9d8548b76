/* Stand-in for the AWS Mobile SDK class CognitoSyncManager: datasets kept on the device per
 * identity id (from the credentials provider) and dataset name. */
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

public class CognitoSyncManager {

    private final SharedPreferences store;
    private final CognitoCachingCredentialsProvider provider;

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        this.store = context.getSharedPreferences("CognitoSyncStandIn", Context.MODE_PRIVATE);
        this.provider = provider;
    }

    public Dataset openOrCreateDataset(String datasetName) {
        return new Dataset(store, provider, datasetName);
    }

    /**
     * Deletes the device's copy of every dataset (the synchronized copies stay, so a later sign-in
     * of the same user gets them back) and forgets the provider's logins and identity id.
     */
    public void wipeData() {
        synchronized (store) {
            SharedPreferences.Editor editor = store.edit();
            for (String key : store.getAll().keySet()) {
                if (key.startsWith(Dataset.LOCAL)) {
                    editor.remove(key);
                }
            }
            editor.apply();
        }
        provider.clear();
    }
}
