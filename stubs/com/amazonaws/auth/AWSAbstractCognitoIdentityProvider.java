/* Stand-in for the AWS Mobile SDK class AWSAbstractCognitoIdentityProvider: the base of a developer
 * identity provider, which names the identity pool it belongs to. */
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public abstract class AWSAbstractCognitoIdentityProvider {

    private final String identityPoolId;

    protected AWSAbstractCognitoIdentityProvider(String accountId, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }
}
