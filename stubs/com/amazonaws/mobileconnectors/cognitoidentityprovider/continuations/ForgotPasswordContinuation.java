/* Stand-in for the AWS Mobile SDK class ForgotPasswordContinuation: handed to
 * ForgotPasswordHandler.getResetCode; continueTask sets the new password if the code matches. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ForgotPasswordContinuation {
    void setPassword(String newPassword);

    void setVerificationCode(String verificationCode);

    void continueTask();
}
