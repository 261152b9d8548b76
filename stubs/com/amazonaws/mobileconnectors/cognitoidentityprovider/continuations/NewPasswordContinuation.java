/* Stand-in for the AWS Mobile SDK class NewPasswordContinuation (the NEW_PASSWORD_REQUIRED
 * challenge). The stand-in pool has no users created by an administrator, so it never raises it. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.List;
import java.util.Map;

public interface NewPasswordContinuation extends ChallengeContinuation {
    Map<String, String> getCurrentUserAttributes();

    List<String> getRequiredAttributes();
}
