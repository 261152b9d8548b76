/* Stand-in for the AWS Mobile SDK class ChallengeContinuation. The stand-in pool signs users in with
 * their password alone and raises no challenge, so nothing implements it. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ChallengeContinuation {
    String getChallengeName();
}
