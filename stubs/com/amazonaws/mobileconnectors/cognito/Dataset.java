/* Stand-in for the AWS Mobile SDK class Dataset: key/value records of one identity kept on the
 * device, plus a synchronized copy (the stand-in's sync service, also on the device) that survives
 * CognitoSyncManager.wipeData. synchronize pulls the records changed in the synchronized copy,
 * pushes the records changed on the device and reports on the main thread. While the store holds
 * the flag "unreachable" (a test's lost connection), synchronize reports a failure instead. */
package com.amazonaws.mobileconnectors.cognito;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Dataset {

    static final String LOCAL = "local/";
    static final String SYNCED = "synced/";

    /** Attempts of one synchronize while the callback answers conflicts with true. */
    private static final int MAX_ATTEMPTS = 3;

    private final SharedPreferences store;
    private final CognitoCredentialsProvider provider;
    private final String name;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Dataset(SharedPreferences store, CognitoCredentialsProvider provider, String name) {
        this.store = store;
        this.provider = provider;
        this.name = name;
    }

    public void put(String key, String value) {
        synchronized (store) {
            Map<String, Record> local = read(LOCAL);
            Record old = local.get(key);
            local.put(key, new Record(key, value, old == null ? 0 : old.getSyncCount(), true));
            write(LOCAL, local);
        }
    }

    /**
     * Marks the record deleted; the deletion is synchronized like any change.
     */
    public void remove(String key) {
        synchronized (store) {
            Map<String, Record> local = read(LOCAL);
            Record old = local.get(key);
            if (old != null) {
                local.put(key, new Record(key, null, old.getSyncCount(), true));
                write(LOCAL, local);
            }
        }
    }

    /**
     * All records on the device, deleted ones included, in the order they were first written.
     */
    public List<Record> getAllRecords() {
        synchronized (store) {
            return new ArrayList<>(read(LOCAL).values());
        }
    }

    /**
     * Settles conflicts: the given records replace the synchronized ones at the next synchronize.
     */
    public void resolve(List<Record> records) {
        synchronized (store) {
            Map<String, Record> local = read(LOCAL);
            Map<String, Record> synced = read(SYNCED);
            for (Record record : records) {
                Record current = synced.get(record.getKey());
                long syncCount = current == null ? record.getSyncCount() : current.getSyncCount();
                local.put(record.getKey(), new Record(record.getKey(), record.getValue(), syncCount, true));
            }
            write(LOCAL, local);
        }
    }

    public void synchronize(final SyncCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronize(callback, MAX_ATTEMPTS);
            }
        });
    }

    private void synchronize(SyncCallback callback, int attempts) {
        if (store.getBoolean("unreachable", false)) {
            callback.onFailure(new DataStorageException("Dataset " + name + ": the sync service cannot be reached"));
            return;
        }
        List<Record> pulled = new ArrayList<>();
        List<SyncConflict> conflicts = new ArrayList<>();
        synchronized (store) {
            Map<String, Record> local = read(LOCAL);
            Map<String, Record> synced = read(SYNCED);
            for (Record remote : synced.values()) {
                Record own = local.get(remote.getKey());
                if (own == null || own.getSyncCount() < remote.getSyncCount()) {
                    if (own != null && own.isModified() && !Objects.equals(own.getValue(), remote.getValue())) {
                        conflicts.add(new SyncConflict(remote, own));
                    } else {
                        pulled.add(remote);
                    }
                }
            }
            if (conflicts.isEmpty()) {
                for (Record remote : pulled) {
                    local.put(remote.getKey(), remote);
                }
                for (Record own : new ArrayList<>(local.values())) {
                    if (own.isModified()) {
                        Record remote = synced.get(own.getKey());
                        long syncCount = Math.max(own.getSyncCount(), remote == null ? 0 : remote.getSyncCount()) + 1;
                        Record record = new Record(own.getKey(), own.getValue(), syncCount, false);
                        local.put(own.getKey(), record);
                        synced.put(own.getKey(), record);
                    }
                }
                write(LOCAL, local);
                write(SYNCED, synced);
            }
        }
        if (conflicts.isEmpty()) {
            callback.onSuccess(this, pulled);
        } else if (attempts > 1 && callback.onConflict(this, conflicts)) {
            synchronize(callback, attempts - 1);
        } else {
            callback.onFailure(new DataStorageException("Dataset " + name + " has unresolved conflicts"));
        }
    }

    private String storeKey(String copy) {
        return copy + provider.getIdentityId() + "/" + name;
    }

    private Map<String, Record> read(String copy) {
        Map<String, Record> records = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(store.getString(storeKey(copy), "{}"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                records.put(key, new Record(key, record.has("v") ? record.getString("v") : null,
                        record.getLong("n"), record.getBoolean("m")));
            }
        } catch (JSONException e) {
            throw new DataStorageException(e.toString());
        }
        return records;
    }

    private void write(String copy, Map<String, Record> records) {
        JSONObject json = new JSONObject();
        try {
            for (Record record : records.values()) {
                JSONObject stored = new JSONObject();
                if (record.getValue() != null) {
                    stored.put("v", record.getValue());
                }
                stored.put("n", record.getSyncCount());
                stored.put("m", record.isModified());
                json.put(record.getKey(), stored);
            }
        } catch (JSONException e) {
            throw new DataStorageException(e.toString());
        }
        store.edit().putString(storeKey(copy), json.toString()).apply();
    }

    /**
     * Results of synchronize, called on the main thread. The stand-in never deletes or merges
     * datasets, so onDatasetDeleted and onDatasetsMerged are not called.
     */
    public interface SyncCallback {
        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }
}
