package com.zensarel.cognito;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Regions;
import com.zensarel.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the Cognito Sync client and its credentials provider.
 */
public class CognitoSyncClientManager {

    private static final String TAG = "CognitoSyncClientManager";

    /**
     * Region of Amazon Cognito Sync service.
     */
    private static final Regions REGION = Regions.US_EAST_1;

    /**
     * A non-null syncClient marks init as done. Until then, getInstance and addLogins throw
     * IllegalStateException.
     */
    private static CognitoSyncManager syncClient;
    private static String IDENTITY_POOL_ID;
    /**
     * Credentials provider - manages credentials for service access.
     */
    public static CognitoCachingCredentialsProvider credentialsProvider = null;
    /**
     * Developer Authentication Provider object.
     */
    protected static AWSAbstractCognitoIdentityProvider developerIdentityProvider;
    private static boolean useDeveloperAuthenticatedIdentities = false;

    /**
     * Creates a new instance of CognitoSyncManager, with the association between the identity
     * obtained and the logins map as according to the value of the boolean in
     * useDeveloperAuthenticatedIdentities.
     *
     * @param context Application context.
     */
    public static void init(Context context) {
        // The pool id is read on every call, but the client and provider are built only on the
        // first call, so a later id has no effect.
        IDENTITY_POOL_ID = context.getResources().getString(R.string.aws_federated_identity_id);
        if (syncClient != null) {
            return;
        }

        // With developer identities the provider obtains identities through
        // DeveloperAuthenticationProvider. Otherwise it goes straight to the identity pool.
        if (useDeveloperAuthenticatedIdentities) {
            // Initialize the Developer Authentication Provider
            developerIdentityProvider = new DeveloperAuthenticationProvider(null,
                    IDENTITY_POOL_ID, context, Regions.US_EAST_1);
            // Initialize the credentials provider with developer identity provider
            credentialsProvider = new CognitoCachingCredentialsProvider(context,
                    developerIdentityProvider, REGION);
            Log.e(CognitoSyncClientManager.TAG, "Using developer authenticatedidentities");
        } else {
            credentialsProvider = new CognitoCachingCredentialsProvider(context, IDENTITY_POOL_ID, REGION);
            Log.e(CognitoSyncClientManager.TAG, "Developer authenticated identities is notconfigured");
        }

        // The client shares this provider, so logins added later apply to its requests.
        syncClient = new CognitoSyncManager(context, REGION, credentialsProvider);
    }

    /**
     * Add or replace a login in identity provider.
     *
     * @param providerKey Provider key.
     * @param token Login token for the provider.
     */
    public static void addLogins(String providerKey, String token) {
        if (syncClient == null) {
            throw new IllegalStateException("CognitoSyncClientManager not initialized yet");
        }

        // Pass the login to the credentials provider, keeping the logins already set.
        Map<String, String> logins = credentialsProvider.getLogins();
        if (logins == null) {
            logins = new HashMap<>();
        }
        logins.put(providerKey, token);
        credentialsProvider.setLogins(logins);

    }

    /**
     * Get a reference to the Cognito Sync service.
     *
     * @return a reference to the Cognito Sync service client.
     */
    public static CognitoSyncManager getInstance() {
        if (syncClient == null) {
            throw new IllegalStateException("CognitoSyncClientManager not initialized yet");
        }
        return syncClient;
    }

    /**
     * Get a reference to the Cognito Sync credentials provider.
     *
     * @return a reference to the Cognito Sync credentials provider used by the client.
     */
    public CognitoCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }
}
