/* Stand-in for the AWS Mobile SDK class CognitoCachingCredentialsProvider: the device-local identity
 * pool of CognitoCredentialsProvider, with the identity id cached in the app's SharedPreferences. */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider extends CognitoCredentialsProvider {

    private static final String CACHE = "CognitoIdentityStandIn";

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        super(identityPoolId, region, context.getSharedPreferences(CACHE, Context.MODE_PRIVATE));
    }

    public CognitoCachingCredentialsProvider(Context context, AWSAbstractCognitoIdentityProvider provider, Regions region) {
        this(context, provider.getIdentityPoolId(), region);
    }
}
