/*
 * Signs a user in by one of three routes: email and password against a Cognito user pool, Facebook
 * login, or Google sign-in. Each route ends by obtaining temporary AWS session credentials and
 * reading the customer dataset from Cognito Sync. A button press starts a route and sets
 * signInFrom, which the shared sync callback reads later to pick the next screen when the dataset
 * lacks a full set of records. If enough customer records are already on the device, their keys
 * and values are copied into DRBPreference and the menu screen opens. Otherwise the dataset is
 * synchronized, and the callback either opens the menu or sends the user to UpdateCustomerRecord
 * to complete a profile.
 */
package com.zensarel.activity;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.SignUpConfirm;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts the login screen and is its own Google API client connection-failure listener, because
 * setUpGoogle passes this activity to enableAutoManage as that listener.
 */
public class LoginActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code sent with the Google sign-in intent; onActivityResult parses a Google result
     * only when the returned request code equals this value.
     */
    private static final int RC_SIGN_IN = 9001;
    private TextView loginButton , loginWithFacebook , loginWithGoogle;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Checked by the Facebook cancel and error callbacks before they show the cancellation alert,
     * and reset to NONE by handlePendingAction when a Facebook login succeeds.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private TextView signUpButton, forgotPassword;
    /**
     * Holds the remember-me checkbox state as the text "true" or "false", so every reader compares
     * it with equals("true") rather than using a boolean.
     */
    private String strRemember = "false";
    /**
     * Profile fields copied from the Facebook Graph "me" response; the first name, last name and
     * email are forwarded to UpdateCustomerRecord when the synced dataset holds fewer than five
     * records.
     */
    private String fbUserName = "", fbUniqueId = ""
            , fbGender = "", fbEmail = "", fbProfileImg = ""
            , fbFirstName = "", fbLastName = "",fbAge = ""
            , fbAccessToken = "";
    /**
     * Google account fields filled in handleSignInResult; like the Facebook fields, the first
     * name, last name and email are forwarded to UpdateCustomerRecord when the customer dataset is
     * incomplete.
     */
    private String googleUserName = "", googleUniqueId = "",googleSender = ""
            ,googleEmail = "", googleProfileImage = ""
            ,googleFirstName = "", googleLastName = "",googleAge = ""
            ,googleAccessToken = "";
    /**
     * Holds "SIMPLE", "FACEBOOK", "GOOGLE" or empty. It is set when a route starts and read by the
     * sync callback to choose the next screen and by onResume to decide whether to sign out. The
     * social routes reset it to empty once they navigate away.
     */
    private String signInFrom = "";
    // Facebook Variables
    private CallbackManager callbackManager;
    private AccessToken accessToken;
    private AccessTokenTracker mFacebookAccessTokenTracker;
    // Cognito User Pool Variables
    private EditText email, password;
    /**
     * Normalized email of the current attempt, with the domain lowercased; also loaded from the
     * remember-me store at start-up and reused for the pool user lookup, the saved preferences and
     * the extras sent to later screens.
     */
    private String username;
    /**
     * Password of the current attempt, taken from the field in signInUser and later handed to
     * getUserAuthentication, the remember-me store, SignUpConfirm and UpdateCustomerRecord.
     */
    private String strPassword;
    /**
     * Continuations handed over by the authentication handler's MFA and new-password callbacks are
     * stored in these fields.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;
    private NewPasswordContinuation newPasswordContinuation;
    private MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;
    private CheckBox remember_me;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initViews must run before setPreference, because setPreference writes saved values into
        // the email, password and checkbox views that initViews looks up. The Facebook callback is
        // registered before any button can be pressed.
        setContentView(R.layout.activity_login);
        initViews();
        setPreference();
        setUpFacebook();
        setUpGoogle();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that every view inflated for this activity
        // passes through ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reads the saved username, password and remember flag. The fields username and strPassword
     * are loaded even when the flag is not "true", but the screen is filled only when it is;
     * signInUser later overwrites both from the text fields.
     */
    private void setPreference()
    {
        username = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.USERNAME);
        strPassword = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.PASSWORD);
        strRemember = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.REMEMBER_ME);

        if(strRemember.equals("true")){
            email.setText(username);
            password.setText(strPassword);
            // Checking the box fires the change listener registered in initViews, which sets
            // strRemember to "true" again, so the two stay in step.
            remember_me.setChecked(true);
        }
    }

    private void initViews()
    {
        loginButton = (TextView) findViewById(R.id.login_button);
        loginButton.setOnClickListener(listenersForTheScreen);

        loginWithFacebook = findViewById(R.id.login_facebook_button);
        loginWithFacebook.setOnClickListener(listenersForTheScreen);

        loginWithGoogle = findViewById(R.id.login_google_button);
        loginWithGoogle.setOnClickListener(listenersForTheScreen);

        signUpButton = findViewById(R.id.register_here);
        signUpButton.setOnClickListener(listenersForTheScreen);

        findViewById(R.id.wash_plans_button).setOnClickListener(listenersForTheScreen);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        remember_me = (CheckBox) findViewById(R.id.remember_me);

        forgotPassword = findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(listenersForTheScreen);

        // Keeps strRemember in step with the checkbox; for example, unchecking it makes
        // strRemember "false", and the next successful simple login then clears the stored
        // credentials in addRememberMeValue.
        remember_me.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                strRemember = isChecked + "";
            }
        });
    }

    /**
     * Dispatches every button on the screen by view id; the two social buttons check connectivity
     * first and show the spinner before handing control to the provider's own login screen.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_button:
                    // Clears the retry flag so that a fresh press signs in with the typed email,
                    // not with the capitalized variant left over from an earlier failed attempt.
                    tryAgainUAFirstLetterCap = false;
                    signInUser();
                    break;
                case R.id.forgot_password:
                    Intent i1 = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                    startActivity(i1);
                    break;
                case R.id.register_here:
                    Intent i = new Intent(LoginActivity.this, NewSignUpActivity.class);
                    i.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                    startActivity(i);
                    break;
                case R.id.wash_plans_button:
                    startActivity(new Intent(LoginActivity.this , WashPlansActivity.class));
                    break;
                case R.id.login_facebook_button:
                    if (CheckInternet.isInternetOn(LoginActivity.this)) {
                        CustomProgressBar.showProgressBar(LoginActivity.this);
                        // Setting signInFrom before the login starts lets onResume skip its
                        // sign-out and lets the sync callback route a new Facebook user to the
                        // profile screen.
                        signInFrom = "FACEBOOK";
                        // Logging out of Facebook first means each press starts with no cached
                        // Facebook session, so the registered callback receives a fresh
                        // LoginResult with a new token.
                        LoginManager.getInstance().logOut();
                        LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email", "user_friends"));
                    } else {
                        DialogConstant.showInternetNotWorking(LoginActivity.this);
                    }
                    break;
                case R.id.login_google_button:
                    if (CheckInternet.isInternetOn(LoginActivity.this)) {
                        CustomProgressBar.showProgressBar(LoginActivity.this);
                        signInFrom = "GOOGLE";
                        // The Google chooser returns through onActivityResult with RC_SIGN_IN,
                        // where handleSignInResult picks up the account.
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    } else {
                        DialogConstant.showInternetNotWorking(LoginActivity.this);
                    }
                    break;
            }
        }
    };

    /**
     * Validates the email and password, lowercases the email's domain, records the user in
     * AppHelper and starts a background session request. The request's outcome arrives in
     * authenticationHandler, which may call back into this method once for the capitalized-name
     * retry.
     */
    private void signInUser()
    {
        if(tryAgainUAFirstLetterCap && userNameWFirstLetterCap.length() >0){
            username = userNameWFirstLetterCap;
        }else{
            username = email.getText().toString();
        }

        if(username.equals("")){
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_email), false);
            return;
        }
        // A true result from checkEmailManually counts as a failure, and the address must then
        // also pass isEmailValid before the sign-in goes on.
        if(HelperMethods.checkEmailManually(username)){
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_email_not_valid), false);
            return;
        }
        if(!HelperMethods.isEmailValid(username)){
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_email_not_valid), false);
            return;
        }

        String[] strEmailValue = username.split("@");
        username = strEmailValue[0]+"@"+strEmailValue[1].toLowerCase();

        strPassword = password.getText().toString();

        if(strPassword ==null || strPassword.length() < 1){
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_password), false);
            return;
        }
        AppHelper.setUser(username);

        // Marks the route before the request starts; addRememberMeValue writes credentials only
        // for this value, and the sync callback uses it to fall back to fetching user details.
        signInFrom = "SIMPLE";
        if (CheckInternet.isInternetOn(LoginActivity.this)) {
            CustomProgressBar.showProgressBar(LoginActivity.this, false);

            // Any exception from the first attempt causes AppHelper to be initialized with the
            // application context and the same request to be retried once; a second exception is
            // not caught here and leaves the click handler.
            try {
                AppHelper.getPool().getUser(username).getSessionInBackground(authenticationHandler);
            } catch (Exception e) {
                AppHelper.init(getApplicationContext());
                AppHelper.getPool().getUser(username).getSessionInBackground(authenticationHandler);
            }
        } else {
            DialogConstant.showInternetNotWorking(LoginActivity.this);
        }
    }

    /**
     * Runs only after a simple login succeeds. When remember-me is on it stores the password and
     * username, and otherwise it blanks both. The flag itself is written in both cases, so
     * setPreference knows on the next launch whether to fill the form.
     */
    private void addRememberMeValue()
    {
        if(signInFrom.equals("SIMPLE"))
        {
            if (strRemember.equals("true")) {
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.PASSWORD, strPassword);
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.USERNAME, username);
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.REMEMBER_ME, strRemember);
            } else {
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.PASSWORD, "");
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.USERNAME, "");
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.REMEMBER_ME, strRemember);
            }
        }
    }

    /**
     * Keeps the MFA continuation supplied by the pool's getMFACode callback.
     */
    private void mfaAuth(MultiFactorAuthenticationContinuation continuation) {
        multiFactorAuthenticationContinuation = continuation;
    }

    /**
     * Answers the pool's request for credentials. A user id supplied by the pool replaces the
     * stored name and is recorded in AppHelper. The details are then built from this.username and
     * the password captured in signInUser, and continueTask resumes the request, which ends in the
     * handler's onSuccess or onFailure.
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String username) {
        if(username != null) {
            this.username = username;
            AppHelper.setUser(username);
        }
        if(this.password == null) {
            email.setText(username);
            strPassword = password.getText().toString();
            if(password == null)
                return;
            if(password.length() < 1)
                return;
        }

        // The null third argument passes no validation data along with the user id and password.
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(this.username, strPassword, null);
        continuation.setAuthenticationDetails(authenticationDetails);
        continuation.continueTask();
    }

   /**
    * Builds the Google client. requestEmail makes the account's email available to
    * handleSignInResult, and enableAutoManage ties the client's connection to this activity's
    * lifecycle while routing connection failures to onConnectionFailed.
    */
   private void setUpGoogle()
   {
       GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
               .requestEmail()
               .build();

       mGoogleApiClient = new GoogleApiClient.Builder(this)
               .enableAutoManage(this, this)
               .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
               .build();
   }


    private void setUpFacebook()
    {
        mFacebookAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
            }
        };

        // The callback manager must exist before registerCallback below, and onActivityResult
        // feeds it the activity results so that the Facebook login reaches this callback.
        callbackManager = CallbackManager.Factory.create();
        accessToken = AccessToken.getCurrentAccessToken();


        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            // Hides the spinner and tells the user the Facebook login was cancelled; the trailing
            // return has no effect on the caller.
            private void showAlert() {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showValidationMessage(LoginActivity.this,getResources().getString(R.string.facebook_cancelled));
                return;
            }

            @Override
            public void onSuccess(LoginResult loginResult)
            {
                try {

                    // Resets pendingAction to NONE first, so the cancel and error branches that
                    // test it stay quiet for the rest of this login.
                    handlePendingAction();
                    fbAccessToken = loginResult.getAccessToken().getToken();
                    // Asks the Graph API for the signed-in user's profile asynchronously. Each
                    // field is copied only if the response has it, so a missing key such as
                    // "gender" keeps the field's previous value, which is empty on a first login.
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),

                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject me, GraphResponse response) {
                                    try {
                                        if (me.has("name"))
                                            fbUserName = me.getString("name");
                                        if (me.has("email"))
                                            fbEmail = me.getString("email");
                                        if (me.has("id"))
                                            fbUniqueId = me.getString("id");
                                        if (me.has("gender"))
                                            fbGender = me.getString("gender");
                                        if (me.has("first_name"))
                                            fbFirstName = me.getString("first_name");
                                        if (me.has("last_name"))
                                            fbLastName = me.getString("last_name");
                                        if (me.has("age"))
                                            fbAge = me.getString("age");
                                        // Moves on to the AWS session only after the profile
                                        // fields are filled, because the sync callback may forward
                                        // them to UpdateCustomerRecord.
                                        setFacebookSession(loginResult.getAccessToken());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                    Bundle parameters = new Bundle();
                    // Names the profile fields the Graph request should return; the callback above
                    // reads only the subset it stores.
                    parameters.putString("fields", "id, name, email, gender, birthday,first_name, last_name, link,location,locale,verified,updated_time");
                    request.setParameters(parameters);
                    request.executeAsync();

                } catch (Exception e) {
                    // Hides the spinner when building or starting the Graph request throws, so the
                    // screen is usable again.
                    CustomProgressBar.hideProgressBar();
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancel() {
                // The spinner is hidden on every cancel; the alert is shown only when
                // pendingAction holds a value other than NONE.
                CustomProgressBar.hideProgressBar();
                if (pendingAction != PendingAction.NONE) {
                    showAlert();
                    pendingAction = PendingAction.NONE;
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (pendingAction != PendingAction.NONE &&
                        exception instanceof FacebookAuthorizationException) {
                    showAlert();
                    pendingAction = PendingAction.NONE;
                }

                // An authorization failure while a token is still current logs the Facebook
                // session out, so the next press begins from no session; the spinner is hidden
                // afterwards whatever the error was.
                if( (exception instanceof FacebookAuthorizationException ) &&
                        (AccessToken.getCurrentAccessToken() != null) ) {
                    CustomProgressBar.hideProgressBar();
                    LoginManager.getInstance().logOut();
                }
                CustomProgressBar.hideProgressBar();
            }
        });
    }

    /**
     * Stores the Facebook token and marks the token type as Facebook, then registers the token
     * under graph.facebook.com, the login provider key Cognito federated identities uses for
     * Facebook. Credentials are fetched off the UI thread by AWSFacebookSessionToken.
     */
    private void setFacebookSession(AccessToken accessToken)
    {
        DRBPreference.getInstance(this).addValue(PreferenceKeys.ACCESS_TOKEN, accessToken.getToken());
        DRBPreference.getInstance(this).addValue(PreferenceKeys.TOKEN_TYPE, PreferenceKeys.FACEBOOK.getKey());

        CognitoSyncClientManager.addLogins("graph.facebook.com", accessToken.getToken());

        /*************************************************************************************/
        /*    Getting AWS Session Token And Updating Shared Preference with Session Token    */
        /*************************************************************************************/
        AWSFacebookSessionToken awsFacebookSessionToken = new AWSFacebookSessionToken();
        awsFacebookSessionToken.execute();
    }

    /***************************************************************************************************/
    /*   Facebook Session Class       getting AWS Session and Synchronizing Data using            */
    /*   AWS Cognito Sync Service.         */
    /*   We are getting session data related to Facebook Login.       */
    /*  All Session Data will be available in this class.                                              */
    /***************************************************************************************************/
    class AWSFacebookSessionToken extends AsyncTask<Void, Void, AWSSessionCredentials> {
        /**
         * Fetches AWS credentials for the Facebook login from the shared Cognito Sync provider,
         * then reads the customer dataset. A local record count of five or more opens the menu at
         * once; fewer records start a sync that ends in the shared callback.
         */
        private Exception exception;
        String identityId = "";

        /**
         * Runs on a worker thread because fetching credentials goes over the network. Any
         * exception is logged and turned into a null result.
         */
        protected AWSSessionCredentials doInBackground(Void... params) {

            try {
                AWSSessionCredentials credentialsProvider = CognitoSyncClientManager.credentialsProvider.getCredentials();
                return credentialsProvider;
            } catch (Exception e) {
                exception = e;
                Log.e("DRB", e.toString());
            }
            return null;
        }

        protected void onPostExecute(AWSSessionCredentials awsSessionCredentials)
        {
            // A null result means no credentials were obtained, and the method returns without
            // opening the dataset.
            if (awsSessionCredentials == null)
                return;

            // Stores the temporary access key, secret key and session token before the dataset is
            // opened.
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.ACCESS_KEY, awsSessionCredentials.getAWSAccessKeyId());
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SECRET_KEY, awsSessionCredentials.getAWSSecretKey());
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, awsSessionCredentials.getSessionToken());

            /*************************************************************************************/
            /*               Grabbing Customer info from AWS cognito sync Service                */
            /*************************************************************************************/
            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
            List<Record> records = dataset.getAllRecords();

            if (records.size() > 0) {
                try {
                    // Five or more local records count as a full profile. For example, with six
                    // records the first five in list order are copied into DRBPreference under
                    // their own keys, and the sixth is not copied.
                    if(records.size() >= 5) {
                        CustomProgressBar.hideProgressBar();
                        // Clearing signInFrom here lets onResume sign out and wipe the sync data
                        // when the user comes back to this screen later.
                        signInFrom = "";
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(0).getKey() , records.get(0).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(1).getKey() , records.get(1).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(2).getKey() , records.get(2).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(3).getKey() , records.get(3).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(4).getKey() , records.get(4).getValue());

                        /*   All Information about Front Screen and Application Settings work are done Here.               */
                        ActivityUtils.getInstance().invokeActivity(LoginActivity.this, MenuScreen.class, true);
                        return;
                    }
                } catch (Exception e) {
                    Log.e("DRB", e.toString());
                }
            }
            // Reached when fewer than five records exist locally. The remote dataset is
            // synchronized, and the shared callback decides between the menu and the profile
            // screen.
            dataset.synchronize(sync);
        }
    }

    /*************************************************************************************/
    /*         This is call to AWS Api using AsyncTask.         */
    /*         This is used with User Pool Sign In.*/
    /*************************************************************************************/
    class AWSSessionToken extends AsyncTask<CognitoUserSession, Void , AWSSessionCredentials> {
        /**
         * Exchanges a user pool session for AWS credentials on a worker thread, then reads the
         * customer dataset much as the Facebook task does. This one also saves the remember-me
         * values and the user's credentials when it goes straight to the menu.
         */
        private Exception exception;
        String identityId = "";

        protected AWSSessionCredentials doInBackground(CognitoUserSession... params) {
            CognitoCachingCredentialsProvider credentialsProvider = null;
            try {
                // The caching provider is built for the identity pool named in resources and the
                // US_EAST_1 region. Its login key is the provider id and user pool id resource
                // strings joined together, with the session's ID token as the value.
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        LoginActivity.this,
                        getResources().getString(R.string.aws_federated_identity_id), // Identity Pool ID
                        Regions.US_EAST_1 // Region
                );

                Map<String, String> logins = new HashMap<>();
                logins.put(getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id),
                        params[0].getIdToken().getJWTToken());
                credentialsProvider.setLogins(logins);
                // The same login is also registered with CognitoSyncClientManager, so the shared
                // sync client can use it as well as the local provider.
                CognitoSyncClientManager.addLogins(getResources().getString(R.string.aws_login_provider_id)
                        + getResources().getString(R.string.aws_user_pool_id), params[0].getIdToken().getJWTToken());

                // Fetching credentials is a network call, which is why this runs in
                // doInBackground; any failure is logged and returns null, which onPostExecute
                // reports as a failed sign-in.
                return credentialsProvider.getCredentials();
            } catch (Exception e) {
                exception = e;
                Log.e("DRB", e.toString());
                return null;
            }
        }

        protected void onPostExecute(AWSSessionCredentials credentialsProvider)
        {
            /*************************************************************************************/
            /*   Response from the POST Execute We are filling the shared preference with diff    */
            /*   Response variables                                                               */
            /*************************************************************************************/

			if(credentialsProvider == null) {
				// Without credentials the spinner is hidden and the generic sign-in failure
				// message is shown.
				CustomProgressBar.hideProgressBar();
				DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.sigin_failed), false);
				return;
			}

            try {
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.ACCESS_KEY, credentialsProvider.getAWSAccessKeyId());
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SECRET_KEY, credentialsProvider.getAWSSecretKey());
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, credentialsProvider.getSessionToken());

                // The sync manager is initialized with the application context before getInstance
                // is used to open the customer dataset.
                CognitoSyncClientManager.init(getApplicationContext());

                Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());

                List<Record> records = dataset.getAllRecords();

                if (records.size() > 0)
                {
                    if (records.size() >= 5)
                    {
                        // addRememberMeValue updates the remember-me store. Then DRBPreference
                        // receives the password only when remember-me is on, or an empty string
                        // otherwise, together with the username.
                        addRememberMeValue();
                        CustomProgressBar.hideProgressBar();
                        // The password is kept only when the user asked to be remembered.
                        DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.PASSWORD, strRemember.equals("true") ? strPassword : "");
                        DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.USERNAME, username);

                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(0).getKey() , records.get(0).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(1).getKey() , records.get(1).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(2).getKey() , records.get(2).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(3).getKey() , records.get(3).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(4).getKey() , records.get(4).getValue());

                    /*   All Information about Front Screen and Application Settings work are done Here.               */
                        ActivityUtils.getInstance().invokeActivity(LoginActivity.this, MenuScreen.class, true);
                    } else {
                        // Fewer than five local records, or none at all, start a remote sync that
                        // ends in the shared callback.
                        dataset.synchronize(sync);
                    }
                } else {
                    dataset.synchronize(sync);
                }
            }catch (Exception e){
                Log.e("DRB", e.toString());
                CustomProgressBar.hideProgressBar();
            }
        }
    }



    /************************************************************************************************/
    /*                        Cognito Sync Service call back to get all saved data                 */
    /************************************************************************************************/
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {

        // Shared by all three routes. It receives the records the sync changed: five or more of
        // them means a complete profile and opens the menu, while fewer send the user on according
        // to signInFrom.
        @Override
        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {

            if(updatedRecords.size() > 0)
            {
                if(updatedRecords.size() >= 5)
                {
                    CustomProgressBar.hideProgressBar();
                    // Same saving order as the user pool task: the remember-me store first, then
                    // the password only when remember-me is on, then the username, then the first
                    // five records by index.
                    addRememberMeValue();
                    DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.PASSWORD, strRemember.equals("true") ? strPassword : "");
                    DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.USERNAME, username);

                    DRBPreference.getInstance(LoginActivity.this).addValue(updatedRecords.get(0).getKey() , updatedRecords.get(0).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(updatedRecords.get(1).getKey() , updatedRecords.get(1).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(updatedRecords.get(2).getKey() , updatedRecords.get(2).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(updatedRecords.get(3).getKey() , updatedRecords.get(3).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(updatedRecords.get(4).getKey() , updatedRecords.get(4).getValue());

                    /**    All Information about Front Screen and Application Settings work are done Here.               */
                    ActivityUtils.getInstance().invokeActivity(LoginActivity.this, MenuScreen.class, true);
                }
                else
                {
                    // A social user without a full record set goes to UpdateCustomerRecord with
                    // the provider's names and email, marked as a social registration. signInFrom
                    // is cleared so that onResume signs out on a later return.
                    if(signInFrom.equals("FACEBOOK"))
                    {
                        CustomProgressBar.hideProgressBar();
                        signInFrom ="";
                        Intent intentFacebookLoIn = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                        intentFacebookLoIn.putExtra(PreferenceKeys.FIRST_NAME.getKey(), fbFirstName);
                        intentFacebookLoIn.putExtra(PreferenceKeys.LAST_NAME.getKey(), fbLastName);
                        intentFacebookLoIn.putExtra(PreferenceKeys.EMAIL.getKey(), fbEmail);
                        intentFacebookLoIn.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                        startActivity(intentFacebookLoIn);
                    }
                    else if(signInFrom.equals("GOOGLE"))
                    {
                        signInFrom ="";
                        CustomProgressBar.hideProgressBar();
                        Intent intentGoogleLoIn = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                        intentGoogleLoIn.putExtra(PreferenceKeys.FIRST_NAME.getKey(), googleFirstName);
                        intentGoogleLoIn.putExtra(PreferenceKeys.LAST_NAME.getKey(), googleLastName);
                        intentGoogleLoIn.putExtra(PreferenceKeys.EMAIL.getKey(), googleEmail);
                        intentGoogleLoIn.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                        startActivity(intentGoogleLoIn);
                    }
                    else if(signInFrom.equals("SIMPLE"))
                    {
                        // A pool user without a full record set has their pool attributes fetched
                        // next; detailsHandler then opens UpdateCustomerRecord. signInFrom stays
                        // "SIMPLE" on this path.
                        AppHelper.getPool().getUser(username).getDetailsInBackground(detailsHandler);    /*Sign in Using Custom Api*/
                    }
                }
            }
            else {
                // An empty update list is handled exactly like a partial one, so a Google user
                // with no synced records reaches the profile screen pre-filled with the Google
                // names and email.
                if(signInFrom.equals("FACEBOOK"))
                {
                    CustomProgressBar.hideProgressBar();
                    signInFrom ="";
                    Intent intentFacebookLoIn = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                    intentFacebookLoIn.putExtra(PreferenceKeys.FIRST_NAME.getKey(), fbFirstName);
                    intentFacebookLoIn.putExtra(PreferenceKeys.LAST_NAME.getKey(), fbLastName);
                    intentFacebookLoIn.putExtra(PreferenceKeys.EMAIL.getKey(), fbEmail);
                    intentFacebookLoIn.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                    startActivity(intentFacebookLoIn);
                }
                else if(signInFrom.equals("GOOGLE"))
                {
                    signInFrom ="";
                    CustomProgressBar.hideProgressBar();
                    Intent intentGoogleLoIn = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                    intentGoogleLoIn.putExtra(PreferenceKeys.FIRST_NAME.getKey(), googleFirstName);
                    intentGoogleLoIn.putExtra(PreferenceKeys.LAST_NAME.getKey(), googleLastName);
                    intentGoogleLoIn.putExtra(PreferenceKeys.EMAIL.getKey(), googleEmail);
                    intentGoogleLoIn.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                    startActivity(intentGoogleLoIn);
                }
                else if(signInFrom.equals("SIMPLE"))
                {
                    AppHelper.getPool().getUser(username).getDetailsInBackground(detailsHandler);    /*Sign in Using Custom Api*/
                }
            }
        }

        @Override
        public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {

            // Conflict resolution is posted to the UI thread with runOnUiThread. For every
            // conflicting record the local version is kept, and the whole list goes to
            // dataset.resolve in one call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Record> resolvedRecords = new ArrayList<Record>();

                    // Keep the local version of all conflicting records
                    for (SyncConflict conflict : conflicts) {
                        resolvedRecords.add(conflict.getLocalRecord());
                    }

                    dataset.resolve(resolvedRecords);

                    CustomProgressBar.hideProgressBar();
                }
            });

            // Returning true tells the sync client to carry on after the conflicts have been
            // handled.
            return true;
        }
        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames)
        {
            // Returning false declines to continue the sync when datasets have been merged.
            return false;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String datasetName)
        {
            // Returning false means the local dataset is not removed when the remote one has been
            // deleted.
            return false;
        }
        @Override
        public void onFailure(final DataStorageException dse)
        {
            // A storage failure during sync is logged, the spinner is hidden and the generic
            // sign-in failure message is shown.
            Log.e("DRB" , dse.toString());
            CustomProgressBar.hideProgressBar();
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.sigin_failed), false);
        }
    };

    /************************************************************************************************/
    /*        IN this Handler We are Checking AWS Cognito after SignIn Using User Pool.            */
    /************************************************************************************************/
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        // Receives the outcome of the user pool request started in signInUser. On success the
        // session and device are handed to AppHelper and AWSSessionToken exchanges the session for
        // AWS credentials.
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice newDevice) {
            String idToken = cognitoUserSession.getIdToken().getJWTToken();
            AppHelper.setCurrSession(cognitoUserSession);
            AppHelper.newDevice(newDevice);
            /*************************************************************************************/
            /*             Getting AWS session Token(AWS Federated Identity ID)     */
            /*************************************************************************************/

            AWSSessionToken awsSessionToken = new AWSSessionToken();
            awsSessionToken.execute(cognitoUserSession);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            // Sets the process-wide default locale to US before the credentials are supplied; this
            // also affects every later locale-sensitive formatting call in the app.
            Locale.setDefault(Locale.US);
            getUserAuthentication(authenticationContinuation, userId);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            // Hides the spinner and stores the MFA continuation through mfaAuth.
            CustomProgressBar.hideProgressBar();
            mfaAuth(continuation);
        }

        @Override
        public void onFailure(Exception exception) {
            // The spinner is hidden first, because each branch below either restarts the sign-in,
            // leaves for another screen or shows a message.
            CustomProgressBar.hideProgressBar();

            /*************************************************************************************/
            /*  User not found: retry once with the first letter of the user name capitalized  */
            /*************************************************************************************/
            if(tryAgainUAFirstLetterCap == false){
                if(exception.getMessage().contains("UserNotFoundException")) {
                    tryAgainUAFirstLetterCap = true;
                    String userName = email.getText().toString().substring(0, 1).toUpperCase() + email.getText().toString().substring(1);
                    userNameWFirstLetterCap = userName;
                    signInUser();
                    return;
                }
            }
			// An unconfirmed account goes to SignUpConfirm with the email, the password and the
			// LOGIN purpose. finish removes this screen, so going back from confirmation does not
			// return here.
			if(exception instanceof UserNotConfirmedException)
            {
                Intent i = new Intent(LoginActivity.this, SignUpConfirm.class);
                i.putExtra("source","signup");
                i.putExtra(PreferenceKeys.EMAIL.getKey(),username);
                i.putExtra(PreferenceKeys.PASSWORD.getKey(),strPassword);
                i.putExtra(IntentKeys.COMING_FOR.getKey(),IntentKeys.LOGIN.getKey());
                startActivity(i);
                finish();
            }
            else
            {
                DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.sigin_failed), false);
            }
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Only the new-password challenge is handled: the continuation is stored, the current
            // and required attributes go to AppHelper, and the spinner is hidden. Other challenge
            // names pass without any action.
            if ("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {
                newPasswordContinuation = (NewPasswordContinuation) continuation;
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                        newPasswordContinuation.getRequiredAttributes());
                CustomProgressBar.hideProgressBar();
            }
        }


    };

    /**
     * The retry flag and the capitalized name work as a pair. onFailure sets both, signInUser
     * reads them, and a login button press clears the flag.
     */
    private Boolean tryAgainUAFirstLetterCap = false;
    private String userNameWFirstLetterCap = "";
    /*************************************************************************************
     *                               Getting User Details.
     *************************************************************************************/

    GetDetailsHandler detailsHandler = new GetDetailsHandler() {
        // Reached from the sync callback on the simple route when fewer than five records were
        // synced. The pool attributes are stored in AppHelper, and the user opens
        // UpdateCustomerRecord with the email from the attributes, the password typed earlier and
        // the simple registration purpose.
        @Override
        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
            // Successfully retrieved user details
            try {
                AppHelper.setUserDetails(cognitoUserDetails);
                CognitoUserAttributes attributes = cognitoUserDetails.getAttributes();

                Map<String, String> attributeMap = attributes.getAttributes();

                CustomProgressBar.hideProgressBar();
                Intent intent = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                intent.putExtra("source", "signup");
                // Map.get returns null when the pool record has no "email" attribute, and the
                // extra is then sent as null.
                intent.putExtra(PreferenceKeys.EMAIL.getKey(), attributeMap.get("email"));
                intent.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                startActivity(intent);

            } catch (Exception e) {
                Log.e("DRB", e.toString());
            }
        }

        @Override
        public void onFailure(Exception exception)
        {
            CustomProgressBar.hideProgressBar();

            // Failed to retrieve user details
            String userDetailsFailureError = "Sign-in failed";
            // The message is "Sign-in failed" followed by a space and whatever error code
            // AppHelper extracts from the exception.
            userDetailsFailureError += " " + AppHelper.getErrorCode(exception);
            DialogConstant.showValidationMessage(LoginActivity.this, userDetailsFailureError, false);
        }
    };


    /*************************************************************************************/
    /*****                                Google SignIn           ************************/
    /*************************************************************************************/

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Called by the auto-managed Google client when it cannot connect; it only informs the
        // user.
        DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_google_log_in_failed));
    }

    /**
     * Has a single constant, so every switch on it has exactly one case.
     */
    enum PendingAction {NONE}

    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // The field is reset before the switch runs, so any code reached from the switch already
        // sees NONE.
        pendingAction = PendingAction.NONE;
        switch (previouslyPendingAction) {
            case NONE:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v("onActivityResult" ,"resultCode   "+ resultCode);
        // Only RESULT_OK parses the Google result. RESULT_CANCELED hides the spinner and shows the
        // cancellation message, and any other result code for this request leaves the screen as it
        // is.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == RC_SIGN_IN && resultCode == RESULT_CANCELED) {

            CustomProgressBar.hideProgressBar();
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_google_log_in_cancelled));
        }

        /***************************************************************************************************/
        /*    Facebook Callback manager to send the result data to the Facebook login callback.        */
        /***************************************************************************************************/


        if (callbackManager != null) {
            // Every result, Google's included, is passed to the Facebook callback manager, which
            // delivers Facebook login results to the callback registered in setUpFacebook.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.v("DRB", "  CALL BACK MANAGER IS NULL ");
            // The manager is created in onCreate, so this branch is reached only if it was never
            // built; the spinner is then hidden so the screen does not stay blocked.
            CustomProgressBar.hideProgressBar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the shared license plate data on each return to this screen.
        LicensePlateModel.shared().clearData();
        try {
            // Signs the current pool user out and wipes the local sync data only when no social
            // login is in progress, and only while online. A return from the Facebook or Google
            // screen, with signInFrom set to "FACEBOOK" or "GOOGLE", therefore keeps the login
            // that is about to be used. A first launch or a return after a finished login starts
            // clean.
            if(signInFrom.equals("") ||signInFrom.equals("SIMPLE"))
            {
                if(CheckInternet.isInternetOn(this)) {
                    username = AppHelper.getCurrUser();
                    AppHelper.getPool().getUser(username).signOut();
                    CognitoSyncClientManager.getInstance().wipeData();
                }
            }
        } catch (Exception e) {
            // Failures in the sign-out or wipe are only logged, so resuming the screen never stops
            // on them.
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Copies the Google account's names, email and id. The photo URL is optional and read only
     * when present. AWSGoogleSessionToken is then started with the account, and an unsuccessful
     * result starts nothing.
     */
    private void handleSignInResult(GoogleSignInResult result)
    {
        try {
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    googleFirstName = acct.getGivenName();
                    googleLastName = acct.getFamilyName();
                    googleEmail = acct.getEmail();
                    googleUniqueId = acct.getId();
                    if (acct.getPhotoUrl() != null) {
                        googleProfileImage = acct.getPhotoUrl().toString();
                    }

                    new AWSGoogleSessionToken().execute(acct);
                } else {
                    Log.v("DRB", "No photo URL Present ");
                }
            }
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /***************************************************************************************************/
    /*   Google Session Class       getting AWS Session and Synchronizing Data using            */
    /*   AWS Cognito Sync Service.         */
    /*   We are getting session data related to Google Login.       */
    /*  All Session Data will be available in this class.                                              */
    /***************************************************************************************************/
    class AWSGoogleSessionToken extends AsyncTask<GoogleSignInAccount, Void, AWSSessionCredentials> {
        /**
         * Exchanges a Google account for a Google ID token and then AWS credentials on a worker
         * thread, stores them and reads the customer dataset. Unlike the other two tasks, it opens
         * the menu directly only when exactly five local records exist.
         */
        private Exception exception;
        String identityId = "";

        protected AWSSessionCredentials doInBackground(GoogleSignInAccount... params) {
            AWSSessionCredentials credentialsProvider = null;
            try {
                if (params.length == 0)
                    return null;

                // Builds an Android account of type "com.google" from the signed-in account's
                // name, which GoogleAuthUtil needs in order to issue a token.
                Account account = new Account(params[0].getAccount().name, "com.google");

                // getToken blocks on network work, which is why it runs in doInBackground. The
                // scope is the audience resource string joined to the web client id resource
                // string, so the result is an ID token for that client.
                String idToken = GoogleAuthUtil.getToken(
                        getApplicationContext(),  // Context context
                        account, // Account account
                        getResources().getString(R.string.google_audience) + getResources().getString(R.string.google_web_client_id)
                );

                /*************************************************************************************/
                /*************        Update AWS Cognito credentials provider            *************/
                /*************************************************************************************/

                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.ACCESS_TOKEN, idToken);
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.TOKEN_TYPE, PreferenceKeys.GOOGLE.getKey());

                // Registers the ID token under the Google provider name from resources, so the
                // shared provider includes it when it fetches credentials on the next line.
                CognitoSyncClientManager.addLogins(getResources().getString(R.string.google_provider_name), idToken);

                credentialsProvider = CognitoSyncClientManager.credentialsProvider.getCredentials();
            } catch (Exception e) {
                exception = e;
                Log.e("DRB", e.toString());
            }
            // Stays null when there was no argument or any step threw, and onPostExecute then
            // stops without opening the dataset.
            return credentialsProvider;
        }

        protected void onPostExecute(AWSSessionCredentials awsSessionCredentials)
        {
            if (awsSessionCredentials == null)
                return;


            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.ACCESS_KEY, awsSessionCredentials.getAWSAccessKeyId());
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SECRET_KEY, awsSessionCredentials.getAWSSecretKey());
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, awsSessionCredentials.getSessionToken());

            // The sync manager is initialized before getInstance opens the customer dataset, as in
            // the user pool task.
            CognitoSyncClientManager.init(getApplicationContext());

            /************************************************************************************************/
            /*               Grabbing Customer info from AWS cognito sync Service                 */
            /************************************************************************************************/
            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());

            List<Record> records = dataset.getAllRecords();

            if (records.size() > 0) {
                // Requires exactly five local records. For example, with six records the dataset
                // is synchronized instead, and the shared callback then stores the first five
                // changed records or sends the user to the profile screen.
                if(records.size() == 5)
                {
                    // Clearing signInFrom lets onResume sign out and wipe the sync data on a later
                    // return to this screen.
                    signInFrom = "";
                    CustomProgressBar.hideProgressBar();
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(0).getKey() , records.get(0).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(1).getKey() , records.get(1).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(2).getKey() , records.get(2).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(3).getKey() , records.get(3).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(4).getKey() , records.get(4).getValue());

                    /*   All Information about Front Screen and Application Settings work are done Here.               */
                    ActivityUtils.getInstance().invokeActivity(LoginActivity.this, MenuScreen.class, true);
                }
                else
                {
                    dataset.synchronize(sync);
                }
            }
            else
            {
                // With no local records, the remote dataset is synchronized and the shared
                // callback decides where the Google user goes next.
                dataset.synchronize(sync);
            }
        }
    }
}
