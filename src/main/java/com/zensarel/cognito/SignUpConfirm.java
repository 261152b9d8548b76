/*
 * Confirms a Cognito user pool sign-up with a code the user types, and can ask Cognito to resend
 * that code. The starting intent supplies the email, password and a COMING_FOR mode. After a
 * successful confirmation the mode picks the next step: registration goes straight to
 * UpdateCustomerRecord, and LOGIN signs the user in first. That sign-in chain runs details fetch,
 * then on a not-authorized failure a session, then AWS credentials, then details again before
 * moving on. Other modes show a confirmed message. The handlers share strEmail, strPassword and
 * comingFor, and the progress bar shown before each request is hidden by whichever callback ends
 * that chain.
 */
package com.zensarel.cognito;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.regions.Regions;
import com.zensarel.R;
import com.zensarel.activity.UpdateCustomerRecord;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.IntentKeys;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SignUpConfirm extends AppCompatActivity {

    /**
     * Only this view's clicks go to listenersForTheScreen; the confirm and resend buttons get
     * their own listeners in init.
     */
    private ImageView imageViewBack;


    private EditText username;
    private EditText confCode;
    private TextView confirm,reqCode;
    /**
     * strEmail is reread from the user-id field before each request and may be replaced by the id
     * Cognito passes to getUserAuthentication; strPassword only ever comes from the starting
     * intent.
     */
    private String strEmail,strPassword;
    /**
     * Set from the authentication challenge callbacks and kept for the activity's lifetime.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;
    private NewPasswordContinuation newPasswordContinuation;
    private MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;

    /**
     * Reacts only to the back image and closes this screen; any other view id is ignored.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.image_view_back) {//Back Button
                finish();
            }
        }
    };


    /**
     * Stays empty when the intent has no EMAIL extra, so confHandler then falls through to its
     * plain confirmed-message branch.
     */
    private String comingFor="";




    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump library intercept view inflation for every
        // view in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_sign_up_confirm);

        /*
        * Screen should be shown in portrait mode
        * */
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Reads the intent and wires the buttons; must run after setContentView, because every
        // findViewById here depends on that layout.
        init();
    }

    private void init(){

        // Mode and field prefill are read only when the intent carries an EMAIL extra; without one
        // the screen just asks the user to request or enter a code.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(PreferenceKeys.EMAIL.getKey())) {
                comingFor = this.getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());

                // The email is copied into the user-id field here, and sendConfCode and
                // reqConfCode later read it back from that field.
                strEmail = extras.getString(PreferenceKeys.EMAIL.getKey());
                strPassword = extras.getString(PreferenceKeys.PASSWORD.getKey());
                username = findViewById(R.id.editTextConfirmUserId);
                username.setText(strEmail);
                confCode          = findViewById(R.id.editTextConfirmCode);
                confCode.requestFocus();
                // Coming from the login screen, request a fresh confirmation code
                if (comingFor.equals(IntentKeys.LOGIN.getKey())) {
                    // Sends a resend request at once, so a user arriving from login gets a fresh
                    // code without pressing resend.
                    reqConfCode();
                }
                // The subtitle names where the code went only when both destination and delivery
                // medium are non-empty, e.g. an address and "EMAIL"; otherwise a generic sentence
                // is shown.
                if (extras.containsKey("destination")) {
                    String dest = extras.getString("destination");
                    String deliveryMed = extras.getString("deliveryMed");
                    TextView dest_text = findViewById(R.id.textViewConfirmSubtext_1);
                    if (dest != null && deliveryMed != null && dest.length() > 0 && deliveryMed.length() > 0) {
                        dest_text.setText("A confirmation code was sent to " + dest + " via " + deliveryMed);
                    }
                    else {
                        dest_text.setText("A confirmation code was sent");
                    }
                }
            } else {
                ((TextView) findViewById(R.id.textViewConfirmSubtext_1)).setText("Request for a confirmation code or confirm with the code you already have.");
            }
        }
        imageViewBack = findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listenersForTheScreen);
        // Looked up again unconditionally because the block above only assigns these fields when
        // the EMAIL extra is present.
        username          = findViewById(R.id.editTextConfirmUserId);
        confCode          = findViewById(R.id.editTextConfirmCode);
        confirm  =   findViewById(R.id.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendConfCode();
            }
        });

        reqCode  =   findViewById(R.id.resend_confirm_req);

        reqCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connectivity check comes before reqConfCode, and reqConfCode checks again
                // itself.
                if (CheckInternet.isInternetOn(SignUpConfirm.this))
                reqConfCode();
                else
                    DialogConstant.showInternetNotWorking(SignUpConfirm.this);
            }
        });
    }

    /**
     * Result of confirmSignUpInBackground. It hides the progress bar on every branch except LOGIN,
     * where the sign-in chain keeps it up until detailsHandler finishes.
     */
    GenericHandler confHandler = new GenericHandler() {
        @Override
        public void onSuccess() {

            if(comingFor.equals(IntentKeys.SIMPLE_REGISTRATION.getKey())) {
                CustomProgressBar.hideProgressBar();
                // Hands email, password and the registration mode to the next screen, then
                // finish() removes this screen from the back stack.
                Intent intent = new Intent(SignUpConfirm.this, UpdateCustomerRecord.class);
                intent.putExtra("source", "signup");
                intent.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                intent.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                intent.putExtra(IntentKeys.COMING_FOR.getKey(),IntentKeys.SIMPLE_REGISTRATION.getKey());
                startActivity(intent);

                finish();

            }
            else if(comingFor.equals(IntentKeys.LOGIN.getKey())) {
                // Try to do a sign in, the user just confirmed the account
                CognitoUser user = AppHelper.getPool().getUser(strEmail);
                // Fetching details before any sign-in is expected to fail as not authorized, and
                // detailsHandler then starts a session with the stored password.
                user.getDetailsInBackground(detailsHandler);
            }
            else {
                // Opened without a starting screen to go on to: the account is confirmed, and OK
                // closes this screen.
                CustomProgressBar.hideProgressBar();
                // The true flag asks the dialog to close this activity, as the comment above
                // describes for OK.
                DialogConstant.showValidationMessage(SignUpConfirm.this, "Your account is confirmed.", true);
            }
        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();
            // formatException turns the Cognito error into the dialog text; the screen stays open
            // so the user can correct the code.
            DialogConstant.showValidationMessage(SignUpConfirm.this, AppHelper.formatException(exception), false);
        }
    };


    // Callbacks for resending the confirmation code
    VerificationHandler resendConfCodeHandler = new VerificationHandler() {
        // Resets the title and focuses the code field so the user can type the new code right
        // away.
        @Override
        public void onSuccess(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
            // Code was re-sent to the given device
            ((TextView) findViewById(R.id.textViewConfirmTitle)).setText("Confirm your account");

            confCode          = findViewById(R.id.editTextConfirmCode);
            confCode.requestFocus();
            CustomProgressBar.hideProgressBar();

            // For LOGIN the request was sent automatically from init, and no dialog is shown;
            // otherwise the dialog reports where Cognito sent the code.
            if (!comingFor.equals(IntentKeys.LOGIN.getKey())) {
                DialogConstant.showValidationMessage(SignUpConfirm.this, "Confirmation code sent. Code sent to " + cognitoUserCodeDeliveryDetails.getDestination() + " via " + cognitoUserCodeDeliveryDetails.getDeliveryMedium() + ".", false);

            }

        }

        @Override
        public void onFailure(Exception exception) {
            // Notify user something went wrong
            CustomProgressBar.hideProgressBar();
            // Failure text is a fixed prefix followed by the formatted exception.
            DialogConstant.showValidationMessage(SignUpConfirm.this, "Confirmation code request has failed " + AppHelper.formatException(exception), false);
            }
    };




    /**
     * Validates both fields, then confirms the sign-up for the typed user id; the result arrives
     * in confHandler.
     */
    private void sendConfCode() {

        // Trimmed, so a user id made only of spaces becomes empty and fails the length check
        // below.
        strEmail = username.getText().toString().trim();
        String strConfCode    = confCode.getText().toString();


        if(strEmail == null ||  ( strEmail != null &&  strEmail.length() < 1 )){
            DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_enter_user_name),false);
            return;
        }

        // The code is not trimmed, so a code made only of spaces passes this check and goes to
        // Cognito as typed.
        if(strConfCode == null ||  ( strConfCode != null &&  strConfCode.length() < 1 )){

            DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_enter_conf_name),false);
            return;

        }

        if (CheckInternet.isInternetOn(this)){

            CustomProgressBar.showProgressBar(this,false);
            // Passes the SDK's forced alias creation flag as true; the progress bar shown above
            // stays visible until confHandler hides it.
            AppHelper.getPool().getUser(strEmail).confirmSignUpInBackground(strConfCode, true, confHandler);

        }
        else
            DialogConstant.showInternetNotWorking(this);



    }

    /**
     * Asks Cognito to resend the sign-up code to the user in the id field, with the result handled
     * by resendConfCodeHandler.
     */
    private void reqConfCode() {


        strEmail = username.getText().toString().trim();

        if(strEmail == null ||  ( strEmail != null &&  strEmail.length() < 1 )){
            DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_enter_user_name),false);
            return;
        }

        if (CheckInternet.isInternetOn(this)){
            CustomProgressBar.showProgressBar(this,false);
        CognitoUser user = AppHelper.getPool().getUser(strEmail);
        // The progress bar shown just above is hidden by resendConfCodeHandler on both success and
        // failure.
        user.resendConfirmationCodeInBackground(resendConfCodeHandler);}
        else
            DialogConstant.showInternetNotWorking(this);
    }

    /**
     * When a screen started with REQ_CODE_VERIFICATION returns, this activity passes result code
     * 21 to its own caller and closes, whatever that screen returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQ_CODE_VERIFICATION) {
            setResult(21, new Intent());
            finish();

        }
    }

    // Callbacks for sign-in flow
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        // Saves the session and device in AppHelper, then gets AWS credentials on a background
        // thread through AWSSessionToken.
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            // Sign-in was successful, cognitoUserSession will contain tokens for the user
            cognitoUserSession.getIdToken().getJWTToken();
            AppHelper.setCurrSession(cognitoUserSession);
            AppHelper.newDevice(device);

            SignUpConfirm.AWSSessionToken cognitoToken = new SignUpConfirm.AWSSessionToken();
            cognitoToken.execute(cognitoUserSession);

        }


        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            // The API needs user sign-in credentials to continue
            Locale.setDefault(Locale.US);
            // Answers the SDK's request for credentials with the password from the intent;
            // Locale.US is made the default first.
            getUserAuthentication(authenticationContinuation, userId);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            // Multi-factor authentication is required; keep the continuation
            CustomProgressBar.hideProgressBar();
            mfaAuth(multiFactorAuthenticationContinuation);
        }

        // Only NEW_PASSWORD_REQUIRED is handled: its continuation is kept and the current and
        // required attributes go to AppHelper; other challenge names are ignored.
        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            if ("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {
                // This is the first sign-in attempt for an admin created user
                newPasswordContinuation = (NewPasswordContinuation) continuation;
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                        newPasswordContinuation.getRequiredAttributes());
                CustomProgressBar.hideProgressBar();

            }
        }

        @Override
        public void onFailure(Exception exception) {

            CustomProgressBar.hideProgressBar();
            // Any sign-in exception gives the same fixed message, and the detail is not shown.
            DialogConstant.showValidationMessage(SignUpConfirm.this, "Sign-in failed", false);


        }
    };

    // Callbacks for fetching the user details
    GetDetailsHandler detailsHandler = new GetDetailsHandler() {
        // Last step of the LOGIN chain and the only place it leaves this screen. It moves to
        // UpdateCustomerRecord with the registration mode, as in confHandler.
        @Override
        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
            try {
                AppHelper.setUserDetails(cognitoUserDetails);
                // Reads the email attribute into a map nested under "Customer"; the intent below
                // carries strEmail, not this map.
                Map<String, String> attribs = cognitoUserDetails.getAttributes().getAttributes();

                Map<String, Map<String,String>> param = new HashMap<String, Map<String,String>>();
                Map<String, String> data = new HashMap<String, String>();
                data.put(PreferenceKeys.EMAIL.getKey(),attribs.get("email"));
                param.put("Customer",data);
                CustomProgressBar.hideProgressBar();


                Intent intent = new Intent(SignUpConfirm.this, UpdateCustomerRecord.class);
                intent.putExtra("source", "signup");
                intent.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                intent.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                intent.putExtra(IntentKeys.COMING_FOR.getKey(),IntentKeys.SIMPLE_REGISTRATION.getKey());
                startActivity(intent);

                finish();

            } catch (Exception ex){
                // An exception thrown in the block above is only logged under the DRB tag; no
                // dialog is shown.
                Log.e("DRB",ex.toString());
            }
        }

        // A CognitoNotAuthorizedException means no signed-in session exists yet, so a session is
        // started. Any other error ends the chain with a dialog that closes the screen.
        @Override
        public void onFailure(Exception exception) {
            // Not signed in yet: start a session, otherwise report the error
            if(exception instanceof CognitoNotAuthorizedException){
                CognitoUser user = AppHelper.getPool().getUser(strEmail);
                user.getSessionInBackground(authenticationHandler);
        }
        else {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showValidationMessage(SignUpConfirm.this, AppHelper.getErrorCode(exception), true);
            }

        }
    };

    /**
     * Only stores the continuation in its field; nothing here sends an MFA code.
     */
    private void mfaAuth(MultiFactorAuthenticationContinuation mfaContinuation) {
        multiFactorAuthenticationContinuation = mfaContinuation;

    }

    /**
     * Runs inside getAuthenticationDetails. When Cognito passes a user id, it replaces strEmail
     * and is recorded in AppHelper before building the credentials.
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String username) {
        if(username != null) {
            strEmail = username;
            AppHelper.setUser(strEmail);

        }
        // A null password returns without calling continueTask, so the pending sign-in gets no
        // credentials from here.
        if(this.strPassword == null) {
            return;
        }
        // The null third argument means no validation data is sent with the email and password.
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(strEmail, strPassword, null);
        continuation.setAuthenticationDetails(authenticationDetails);
        // continueTask makes the SDK finish sign-in, which ends in authenticationHandler's
        // onSuccess or onFailure.
        continuation.continueTask();
    }

   /**
    * Exchanges the user pool ID token for temporary AWS credentials off the main thread.
    * onPostExecute then stores them and fetches the user details again.
    */
   class AWSSessionToken extends AsyncTask<CognitoUserSession, Void, AWSSessionCredentials> {

        /**
         * Holds the exception from doInBackground; onPostExecute only checks whether the
         * credentials are null.
         */
        private Exception exception;
       String identityId = "";

        @Override
        protected AWSSessionCredentials doInBackground(CognitoUserSession... sessions) {
            CognitoCachingCredentialsProvider credentialsProvider = null;
            try {
                // Credentials come from the identity pool in the aws_federated_identity_id
                // resource, fixed to the US_EAST_1 region.
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        SignUpConfirm.this,
                        getResources().getString(R.string.aws_federated_identity_id), // Identity pool ID
                        Regions.US_EAST_1 // Region
                );

                final Map<String, String> logins = new HashMap<>();


                // The login key is the provider id resource followed directly by the user pool id
                // resource, and the value is the ID token of the first session passed to execute.
                logins.put(getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id), sessions[0].getIdToken().getJWTToken());


                credentialsProvider.setLogins(logins);
                // The same key and token are also given to CognitoSyncClientManager.
                CognitoSyncClientManager.addLogins(getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id), sessions[0].getIdToken().getJWTToken());


                // getCredentials uses the logins map set above; any exception on the way is caught
                // below and returns null.
                return credentialsProvider.getCredentials();
            } catch (Exception e) {
                exception = e;
                return null;
            }

        }

        @Override
        protected void onPostExecute(AWSSessionCredentials credentials) {
            // Runs on the main thread. The access key, secret key and session token are saved as
            // three separate preference values. Without credentials the sign-in has failed.
            if (credentials == null) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showValidationMessage(SignUpConfirm.this, "Sign-in failed", false);
                return;
            }
            // Each value is written through the DRBPreference instance under its own key.
            DRBPreference.getInstance(SignUpConfirm.this).addValue(PreferenceKeys.ACCESS_KEY,credentials.getAWSAccessKeyId());
            DRBPreference.getInstance(SignUpConfirm.this).addValue(PreferenceKeys.SECRET_KEY,credentials.getAWSSecretKey());
            DRBPreference.getInstance(SignUpConfirm.this).addValue(PreferenceKeys.SESSION_TOKEN,credentials.getSessionToken());


            // With credentials stored, the details request now runs with a session, so
            // detailsHandler's onSuccess can go on to UpdateCustomerRecord.
            CognitoUser user = AppHelper.getPool().getUser(strEmail);
            user.getDetailsInBackground(detailsHandler);


        }


    }
}
