/*
 * Collects an email, password and password confirmation, checks them locally, and registers the
 * user with the Cognito user pool from AppHelper.getPool(), using the email as both username and
 * email attribute. The submit click runs validateFields, which stops at the first failed rule with
 * a dialog. Only when every rule passes and a connection exists does callRegisterCustomer start
 * the asynchronous sign-up. signUpHandler receives the result: a confirmed user gets a message,
 * otherwise confirmSignUp hands the credentials, code delivery details and comingFor to
 * SignUpConfirm and closes this screen.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.SignUpConfirm;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

public class NewSignUpActivity extends AppCompatActivity {

    /**
     * Filled by validateFields and read later by the sign-up call and confirmSignUp, so these hold
     * the values from the most recent submit.
     */
    private String strEmail;
    private String strPassword;
    private String strConfirmPassword;
    private EditText editText_email, editText_password, editText_confirm_password;
    private TextView submit_button;
    private HashMap<Object, Object> customerHash;
    private ImageView image_view_back;
    /**
     * Value of the COMING_FOR extra, passed unchanged to the confirmation screen; it stays null
     * when the extra is absent.
     */
    private String comingFor;

    /**
     * Shared by the back icon and the submit button; it dispatches on the clicked view's id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.submit_button:
                    validateFields();
                    break;


            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's inflation interceptors act on every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_signup);
        // comingFor is read once, at creation, and kept for the hand-off to the confirmation
        // screen.
        getValuesFromIntent();
        initViews();
    }

    public void getValuesFromIntent() {
        if (getIntent() != null) {
            comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
        }
    }

    private void initViews() {
        image_view_back = (ImageView) findViewById(R.id.image_view_back);
        image_view_back.setOnClickListener(listenersForTheScreen);
        editText_email = (EditText) findViewById(R.id.editText_email);
        editText_password = (EditText) findViewById(R.id.editText_password);
        editText_confirm_password = (EditText) findViewById(R.id.editText_confirm_password);
        submit_button = (TextView) findViewById(R.id.submit_button);
        submit_button.setOnClickListener(listenersForTheScreen);
    }


    /**
     * Checks run in a fixed order: empty email, banned character sequences,
     * HelperMethods.isEmailValid, empty password, empty confirmation, length, match, connectivity.
     * Each failure shows one dialog and returns, so the user only ever sees the first problem.
     */
    private void validateFields() {

        // getting the values from widgets
        strEmail = editText_email.getText().toString().trim();
        // Passwords are not trimmed, so leading or trailing spaces stay part of the password that
        // is sent.
        strPassword = editText_password.getText().toString();
        strConfirmPassword = editText_confirm_password.getText().toString();


        if (strEmail.equals("")) {
            DialogConstant.showValidationMessage(NewSignUpActivity.this, getResources().getString(R.string.val_email), false);
            return;
        }

    /*
     * Reject email addresses that start with a period or contain
     * disallowed sequences such as ".-_", "_-.", "_.-", "@.", ".." or ".@."
     */

        if (strEmail.startsWith(".") ||
                strEmail.contains(".-_") ||
                strEmail.contains("_-.") ||
                strEmail.contains("_.-") ||
                strEmail.contains("@.") ||
                strEmail.contains("..") ||
                strEmail.contains(".@.")) {

            DialogConstant.showValidationMessage(NewSignUpActivity.this, getResources().getString(R.string.val_email_not_valid), false);
            return;

        }


        if (!HelperMethods.isEmailValid(strEmail)) {

            DialogConstant.showValidationMessage(NewSignUpActivity.this, getResources().getString(R.string.val_email_not_valid), false);
            return;

        } else {

            strEmail = strEmail.split("@")[0] + "@" + strEmail.split("@")[1].toLowerCase();

            if (strPassword.equals("")) {

                DialogConstant.showValidationMessage(NewSignUpActivity.this, getResources().getString(R.string.val_password), false);
                return;
            }

            if (strConfirmPassword.equals("")) {

                DialogConstant.showValidationMessage(NewSignUpActivity.this, getResources().getString(R.string.val_confirm_password), false);
                return;

            }

            // Length is measured after trimming, so "  abc1234  " counts as 7 characters and is
            // rejected even though the raw string is longer.
            if (strPassword.trim().length() < 8) {

                DialogConstant.showValidationMessage(NewSignUpActivity.this, getResources().getString(R.string.password_info), false);
                return;
            }


            if (strPassword.trim().length() < 8) {

                DialogConstant.showValidationMessage(NewSignUpActivity.this, getResources().getString(R.string.password_info), false);
                return;
            }


            // The comparison is exact and case-sensitive on the untrimmed strings.
            if (!strConfirmPassword.equals(strPassword)) {

                DialogConstant.showValidationMessage(NewSignUpActivity.this, getResources().getString(R.string.val_match_confirm_password), false);
                return;
            }


            // The sign-up request is attempted only when CheckInternet reports a connection;
            // otherwise a dialog is shown and nothing is sent.
            if (CheckInternet.isInternetOn(NewSignUpActivity.this)) {
                callRegisterCustomer();
            } else {
                DialogConstant.showInternetNotWorking(NewSignUpActivity.this);
            }
        }

    }

    private void callRegisterCustomer() {
        customerHash = new HashMap<>();

        HashMap<Object, Object> HashMapCustomer = new HashMap<>();
        HashMapCustomer.put(PreferenceKeys.EMAIL.getKey(), strEmail);
        customerHash.put("Customer", HashMapCustomer);

        // The progress bar stays up until one of signUpHandler's callbacks hides it.
        CustomProgressBar.showProgressBar(NewSignUpActivity.this, false);

        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        try {
            userAttributes.addAttribute("email", strEmail);
            // The email is used as the username and as the "email" attribute, no validation data
            // is passed, and the outcome arrives later through signUpHandler.
            AppHelper.getPool().signUpInBackground(strEmail, strPassword, userAttributes, null, signUpHandler);
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }

    }

    //  Sign up Handler.
    SignUpHandler signUpHandler = new SignUpHandler() {
        // Hides the progress bar shown by callRegisterCustomer. A user Cognito already reports as
        // confirmed only gets a message and stays on this screen; an unconfirmed one is sent on to
        // enter the delivered code.
        @Override
        public void onSuccess(CognitoUser user, boolean signUpConfirmationState,
                              CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {

            // Check signUpConfirmationState to see if the user is already confirmed
            CustomProgressBar.hideProgressBar();
            // Check if this user (cognitoUser) needs to be confirmed
            if (signUpConfirmationState) {

                //  Customer has been Confirmed
                DialogConstant.showValidationMessage(NewSignUpActivity.this, strEmail + " has been Confirmed", true);

            } else {

                // This user must be confirmed and a confirmation code was sent to the user
                // cognitoUserCodeDeliveryDetails will indicate where the confirmation code was sent
                // Get the confirmation code from user
                confirmSignUp(cognitoUserCodeDeliveryDetails);
            }

        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();

            // AppHelper.formatException turns the Cognito exception into the text shown in the
            // dialog.
            DialogConstant.showValidationMessage(NewSignUpActivity.this, AppHelper.formatException(exception), false);
        }
    };


    /**
     * Forwards what SignUpConfirm reads to finish confirmation: the "signup" source tag, email and
     * password, where and how the code was delivered, and comingFor.
     */
    private void confirmSignUp(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {

        System.out.println("detail  " + cognitoUserCodeDeliveryDetails.getAttributeName() + " " + cognitoUserCodeDeliveryDetails.getDeliveryMedium() +
                " " + cognitoUserCodeDeliveryDetails.getDestination());
        Intent confirmationActivity = new Intent(NewSignUpActivity.this, SignUpConfirm.class);
        confirmationActivity.putExtra("source", "signup");
        confirmationActivity.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
        confirmationActivity.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
        confirmationActivity.putExtra("destination", cognitoUserCodeDeliveryDetails.getDestination());
        confirmationActivity.putExtra("deliveryMed", cognitoUserCodeDeliveryDetails.getDeliveryMedium());
        confirmationActivity.putExtra("attribute", cognitoUserCodeDeliveryDetails.getAttributeName());
        confirmationActivity.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
        startActivity(confirmationActivity);
        // Finishing removes this screen from the back stack, so leaving the confirmation screen
        // does not return to the filled-in form.
        finish();
    }
}
