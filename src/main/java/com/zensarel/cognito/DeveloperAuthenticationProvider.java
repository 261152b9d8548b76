package com.zensarel.cognito;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.regions.Regions;

/**
 * Identity provider for developer authenticated identities. Only built when
 * CognitoSyncClientManager uses developer identities, which it does not.
 */
public class DeveloperAuthenticationProvider extends AWSAbstractCognitoIdentityProvider {

    public DeveloperAuthenticationProvider(String accountId, String identityPoolId, Context context, Regions region) {
        super(accountId, identityPoolId, region);
    }
}
