/* Stand-in for the AWS Mobile SDK class MultiFactorAuthenticationContinuation. The stand-in pool
 * has no multi-factor authentication, so it never asks for a code. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface MultiFactorAuthenticationContinuation {
}
