/*
 * Shows a launch screen while it loads car-wash settings over HTTP, then sends the user either to
 * sign-in or, after restoring an AWS session, to the main menu. onCreate installs a security
 * provider, queues three background jobs, sets up the Cognito helpers and starts two independent
 * requests. The wash-plan request only sets the plan flags, while the token request chains into
 * the configurable-text request. Once that text is stored, loadSplashScreen waits three seconds
 * and picks a path by account type: a Cognito user-pool session for ordinary accounts, or a saved
 * Facebook or Google token for social ones. Each path ends in an AsyncTask that fetches AWS
 * credentials, saves them to preferences and copies the first five customer dataset records before
 * opening MenuScreen, syncing the dataset first when fewer than five are stored locally.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.zensarel.DRBApplication;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.APIFactoryWLMToken;
import com.zensarel.webservice.EndPointInterfaceWLM;
import com.zensarel.webservice.GetDRBTokenRefresh;
import com.zensarel.webservice.GetWLMAAccessToken;
import com.zensarel.webservice.GetWLMACustomerDetail;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the sign-in state shared by the Cognito callbacks below; username and the two plan flags
 * are written by asynchronous callbacks and read later on the main thread.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds between the configurable text being stored and the routing decision in
     * loadSplashScreen, so the splash stays up for three seconds after the data arrives.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;


    private TextView versionLabel;

    //SignIn
    private CognitoUser user;
    /**
     * Continuations from authenticationHandler are kept in these fields by mfaAuth and
     * authenticationChallenge.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;
    private MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;
    private NewPasswordContinuation newPasswordContinuation;

    /**
     * User id read from the pool's current user in loadSplashScreen; getUserAuthentication
     * replaces it when Cognito supplies a non-null name, and that value is paired with the stored
     * password.
     */
    private String username;
    /**
     * Set to true by the wash-plan response when any slot number falls in 2000–2999 for pass plans
     * or 3000–3999 for club plans, and read by the configurable-text callback to decide whether
     * plan descriptions are kept; both start false and nothing here sets them back.
     */
    private Boolean hasPassPlans = false;
    private Boolean hasClubPlans = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity; it
        // has to happen here, before setContentView inflates any layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Runs first and synchronously, so the HTTP requests started below use the updated
        // security provider wherever Play Services can supply one.
        installTSLCapabilityIfNeeded();

        // Queues three background jobs; if enqueueing throws, the error is only logged and the
        // splash flow carries on.
        try {
            GetWLMAAccessToken.enqueueWork(SplashActivity.this, new Intent(SplashActivity.this, GetWLMAAccessToken.class));
            GetWLMACustomerDetail.enqueueWork(SplashActivity.this, new Intent(SplashActivity.this, GetWLMACustomerDetail.class));
            GetDRBTokenRefresh.enqueueWork(SplashActivity.this, new Intent(SplashActivity.this, GetDRBTokenRefresh.class));
        }
        catch(Exception e) {
            Log.e("DRB", e.toString());
        }

        // Both Cognito helpers are set up before any request callback or loadSplashScreen reaches
        // AppHelper.getPool() or CognitoSyncClientManager.
        AppHelper.init(getApplicationContext());
        CognitoSyncClientManager.init(getApplicationContext());
        initViews();
        getKeyHashFacebook();

        // Without connectivity, only a dialog is shown and no request is made, so loadSplashScreen
        // never runs and the screen stays on the splash.
        if (CheckInternet.isInternetOn(SplashActivity.this)) {
            // The two requests run in parallel; the wash-plan call only updates the plan flags,
            // while the token call starts the chain token, then configurable text, then
            // loadSplashScreen, which is what leaves this screen.
            callGETWLMWashPlans();
            callGetWLMTokenAPI();
        } else {
            DialogConstant.showInternetNotWorking(SplashActivity.this);
        }
    }
    /**
     * Asks Play Services to update the platform security provider; a repairable problem posts a
     * system notification, unavailable Play Services shows a dialog, and in both cases onCreate
     * continues.
     */
    private void installTSLCapabilityIfNeeded() {
        try {
            // Update the security provider when needed, via Google Play Services.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Google Play Services can be repaired; notify the user how to fix it
            GoogleApiAvailability.getInstance().showErrorNotification(this, e.getConnectionStatusCode());
        } catch (GooglePlayServicesNotAvailableException e) {
            DialogConstant.showTLSNotInstalld(this);
        }
    }

    /**
     * Fetches the organisation's configurable text, copies each field into the remember-me
     * preferences and then starts loadSplashScreen; it is only called after the WLMA token has
     * been stored.
     */
    private void callGetConfigurableTextAPI() {
        EndPointInterfaceWLM wlmApi = APIFactoryWLM.getRetrofitClientWLM(this).create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = wlmApi.getConfigurableText(
                getResources().getString(R.string.api_organisation_code));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only an HTTP 200 is processed; a JSON parse error hides the progress bar and
                // stops here, so loadSplashScreen is not reached.
                if (response.isSuccessful()) {

                    if (response.code() == 200) {

                        try {

                            String responseString = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObject = new JSONObject(responseString);

                            // optString returns the text "null" for a JSON null and an empty
                            // string for a missing key, so a null field leaves any stored value
                            // untouched while a missing field stores an empty string.
                            if (!jsonObject.optString("WelcomeMessage").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.WELCOME_MESSAGE, jsonObject.optString("WelcomeMessage"));

                            if (!jsonObject.optString("AboutUsCopy").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.ABOUT_US, jsonObject.optString("AboutUsCopy"));

                            if (!jsonObject.optString("CarWashName").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.CAR_WASH_NAME, jsonObject.optString("CarWashName"));

                            if (!jsonObject.optString("DescriptionofServices").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.DESC_OF_SERVICES, jsonObject.optString("DescriptionofServices"));


                            // The pass-plan description is kept only when the wash-plan response
                            // has already set hasPassPlans when this callback runs; otherwise an
                            // empty string overwrites any earlier value, and the same rule with
                            // hasClubPlans applies to club plans below.
                            if (!jsonObject.optString("MonthlyPassPlansDescription").equals("null") && hasPassPlans)
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.MONTHLY_PASS_PLANS, jsonObject.optString("MonthlyPassPlansDescription"));
                            else
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.MONTHLY_PASS_PLANS, "");

                            if (!jsonObject.optString("ClubPlansDescription").equals("null") && hasClubPlans)
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.CLUB_PLANS, jsonObject.optString("ClubPlansDescription"));
                            else
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.CLUB_PLANS, "");

                            // Unlike the earlier fields, gifts and vacuum times are cleared to an
                            // empty string when the server sends null.
                            if (!jsonObject.optString("GiftsDescription").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.GIFTS, jsonObject.optString("GiftsDescription"));
                            else
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.GIFTS, "");


                            if (!jsonObject.optString("VacuumTimesDescription").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.VACUUM_TIMES, jsonObject.optString("VacuumTimesDescription"));
                            else
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.VACUUM_TIMES, "");

                            if (!jsonObject.optString("TermsAndConditions").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.TERMS_AND_CONDITION, jsonObject.optString("TermsAndConditions"));

                            if (!jsonObject.optString("EnableVaccum").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.ENABLE_VACCUM_TIME, jsonObject.optString("EnableVaccum"));

                            if (!jsonObject.optString("PassPlanTerms").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.PASS_PLAN_TERM, jsonObject.optString("PassPlanTerms"));

                            if (!jsonObject.optString("PrivacyPolicyURL").equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.PRIVACY_POLICY_URL, jsonObject.optString("PrivacyPolicyURL"));

                            // This key is stored only when it is present and not null, and
                            // addValue receives the key's string rather than the enum constant.
                            if (jsonObject.has(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL.getKey()) && !jsonObject.optString(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL.getKey()).equals("null"))
                                DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL.getKey(), jsonObject.optString(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL.getKey()));

                            // Reached only after every field is written, so the routing code reads
                            // a complete set of preferences.
                            loadSplashScreen();

                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A non-2xx response hides the progress bar and passes the response to
                    // HelperMethods for reporting; any exception from that reporting is only
                    // printed.
                    if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, SplashActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends the chain here with an error dialog, and the splash does
                // not advance.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SplashActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    private void initViews() {
        // Shows the version string from DRBApplication in the splash layout.
        versionLabel = (TextView) findViewById(R.id.version);
        versionLabel.setText(DRBApplication.getVersionString());
    }

    private void loadSplashScreen() {
        // Handler() binds to the calling thread's looper; Retrofit delivers its callbacks on the
        // Android main thread, so the routing runnable runs there after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CognitoUser currentUser = AppHelper.getPool().getCurrentUser();
                username = currentUser.getUserId();
                String storedUsername = DRBPreference.getInstance(SplashActivity.this).getValue(PreferenceKeys.USERNAME);

                // Any account type other than social registration is treated as a Cognito
                // user-pool account: a stored username resumes the session through
                // authenticationHandler, and an empty one opens GetStartedActivity.
                if (!DRBPreference.getInstance(SplashActivity.this).getValue(PreferenceKeys.CUSTOMER_ACCOUNT_TYPE).equals(IntentKeys.SOCIAL_REGISTRATION.getKey())) {

                    if (!storedUsername.equals(""))
                        AppHelper.getPool().getUser(username).getSessionInBackground(authenticationHandler);
                    else
                        ActivityUtils.getInstance().invokeActivity(SplashActivity.this, GetStartedActivity.class, true);
                } else {
                    // Social accounts resume from the saved provider token; a token type other
                    // than Facebook or Google does nothing, and a null token opens
                    // GetStartedActivity.
                    String token = DRBPreference.getInstance(SplashActivity.this).getValue(PreferenceKeys.ACCESS_TOKEN);
                    if (token != null) {
                        if (DRBPreference.getInstance(SplashActivity.this).getValue(PreferenceKeys.TOKEN_TYPE).equals(PreferenceKeys.FACEBOOK.getKey())) {
                            setSessionTokenForFacebook(token);
                        } else if (DRBPreference.getInstance(SplashActivity.this).getValue(PreferenceKeys.TOKEN_TYPE).equals(PreferenceKeys.GOOGLE.getKey())) {
                            new AWSGoogleSessionToken().execute(token);
                        }
                    } else {
                        ActivityUtils.getInstance().invokeActivity(SplashActivity.this, GetStartedActivity.class, true);
                    }
                }
            }
        }, SPLASH_DISPLAY_LENGTH);

    }

    /*
        Facebook Authentication Code below
     */
    public void getKeyHashFacebook() {
        try {
            // Logs a Base64 SHA-1 digest of each signing certificate, the key-hash form used for
            // Facebook login setup; a failed package lookup or digest is only passed to
            // AppHelper.formatException and never stops startup.
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:",
                        Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
            Log.d("KeyHash:", "****------------***");

        } catch (PackageManager.NameNotFoundException e) {
            AppHelper.formatException(e);
        } catch (NoSuchAlgorithmException e) {
            AppHelper.formatException(e);
        }
    }


    /*
    AWS Authentication Methods
     */
    private void mfaAuth(MultiFactorAuthenticationContinuation continuation) {

        // Keeps the MFA continuation in its field; the method does not resume it.
        this.multiFactorAuthenticationContinuation = continuation;

    }

    /**
     * Supplies the stored password to a Cognito continuation; when Cognito passes a non-null name,
     * both this.username and AppHelper's user take it, otherwise the id read in loadSplashScreen
     * is used.
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String username) {
        if (username != null) {
            this.username = username;
            AppHelper.setUser(username);
        }

        String pass = DRBPreference.getInstance(this).getValue(PreferenceKeys.PASSWORD);

        // No stored password: the user has to sign in again
        if (pass == null || pass.length() < 1) {
            // An empty or missing stored password means sign-in cannot be resumed silently, so the
            // user goes to GetStartedActivity and the continuation is left unfinished.
            ActivityUtils.getInstance().invokeActivity(SplashActivity.this, GetStartedActivity.class, true);
        } else {
            // Resuming the continuation makes Cognito retry sign-in with these details, which ends
            // in onSuccess or onFailure of authenticationHandler.
            AuthenticationDetails authenticationDetails = new AuthenticationDetails(this.username, pass, null);
            continuation.setAuthenticationDetails(authenticationDetails);
            continuation.continueTask();
        }
    }

    /**
     * Callback for getSessionInBackground in loadSplashScreen; Cognito calls one of these methods
     * depending on whether the session can be restored or needs credentials, an MFA code or a
     * challenge answer.
     */
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession ctSession, CognitoDevice device) {

            ctSession.getIdToken().getJWTToken();
            // The session and device are saved in AppHelper before the credentials task starts, so
            // other code reading AppHelper sees the restored session.
            AppHelper.setCurrSession(ctSession);
            AppHelper.newDevice(device);
            //To create Cognito Credentials
            new AWSSessionToken().execute(ctSession);

        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            CustomProgressBar.hideProgressBar();
            // The API needs user sign-in credentials to continue
            Locale.setDefault(Locale.US);
            // The default locale was forced to US just above, before credentials are supplied;
            // that setting stays for the rest of the process.
            getUserAuthentication(authenticationContinuation, username);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            CustomProgressBar.hideProgressBar();
            // Multi-factor authentication is required; get the verification code from user
            mfaAuth(continuation);
        }

        @Override
        public void onFailure(Exception exception) {
            // A failed sign-in hides the progress bar and shows a validation dialog, leaving the
            // user on the splash.
            CustomProgressBar.hideProgressBar();
            // Sign-in failed
            DialogConstant.showValidationMessage(SplashActivity.this, "Sign-in failed", false);
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Only NEW_PASSWORD_REQUIRED is handled: the continuation is cast to its subtype, and
            // its current and required attributes are given to AppHelper; other challenge names do
            // nothing.
            if ("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {
                // This is the first sign-in attempt for an admin created user
                newPasswordContinuation = (NewPasswordContinuation) continuation;
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(), newPasswordContinuation.getRequiredAttributes());
                CustomProgressBar.hideProgressBar();
            }
        }
    };

    /*AWS Facebook Session*/
    class AWSFacebookSessionToken extends AsyncTask<Void, Void, AWSSessionCredentials> {

        private Exception exception;
        String identityId = "";

        /**
         * getCredentials may go to the network, so it runs off the main thread, using the shared
         * provider to which setSessionTokenForFacebook added the Facebook login; any exception is
         * logged and becomes a null result.
         */
        protected AWSSessionCredentials doInBackground(Void... urls) {
            try{
                return CognitoSyncClientManager.credentialsProvider.getCredentials();
            } catch (Exception e) {
                this.exception = e;
                Log.e("DRB", e.toString());
                return null;
            }
        }

        protected void onPostExecute(AWSSessionCredentials response) {
            // Saves the temporary AWS access key, secret key and session token, then reads the
            // local customer dataset; five or more records means the profile is already cached.
            if(response!=null){
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.ACCESS_KEY, response.getAWSAccessKeyId());
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.SECRET_KEY, response.getAWSSecretKey());
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, response.getSessionToken());

                Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                List<Record> records = dataset.getAllRecords();

                // The first five records, in list order, are copied under their own keys before
                // MenuScreen opens; with fewer, a sync is started and its result arrives in sync.
                // For example, 3 local records lead to synchronize, and the app moves on only if
                // that sync returns at least 5 updated records.
                if (records.size() > 0 && records.size() >= 5) {
                    CustomProgressBar.hideProgressBar();
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(0).getKey(), records.get(0).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(1).getKey(), records.get(1).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(2).getKey(), records.get(2).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(3).getKey(), records.get(3).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(4).getKey(), records.get(4).getValue());
                    ActivityUtils.getInstance().invokeActivity(SplashActivity.this, MenuScreen.class, true);
                } else {
                    dataset.synchronize(sync);
                }
            } else {
                // A null result only writes a log line, so the screen stays on the splash.
                Log.e("DRB", "No Facebook Session Token Has Been Created");
            }
        }
    }

    /**
     * Sync callback shared by all three credential tasks for the customer dataset.
     */
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {

        @Override
        public void onSuccess(final Dataset dataset, List<Record> updatedRecords) {
            CustomProgressBar.hideProgressBar();

            // Uses only the records changed by this sync; with fewer than five, the progress bar
            // is hidden but no screen is opened.
            if (updatedRecords.size() >= 5) {
                DRBPreference.getInstance(SplashActivity.this).addValue(updatedRecords.get(0).getKey(), updatedRecords.get(0).getValue());
                DRBPreference.getInstance(SplashActivity.this).addValue(updatedRecords.get(1).getKey(), updatedRecords.get(1).getValue());
                DRBPreference.getInstance(SplashActivity.this).addValue(updatedRecords.get(2).getKey(), updatedRecords.get(2).getValue());
                DRBPreference.getInstance(SplashActivity.this).addValue(updatedRecords.get(3).getKey(), updatedRecords.get(3).getValue());
                DRBPreference.getInstance(SplashActivity.this).addValue(updatedRecords.get(4).getKey(), updatedRecords.get(4).getValue());
                ActivityUtils.getInstance().invokeActivity(SplashActivity.this, MenuScreen.class, true);
            }
        }

        @Override
        public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
            // The resolution runs on the UI thread, and every conflict keeps its local record;
            // returning true right away lets the sync go on.
            SplashActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Take the local version
                    List<Record> resolved = new ArrayList<Record>();
                    for (SyncConflict conflict : conflicts) {
                        resolved.add(conflict.getLocalRecord());
                    }
                    dataset.resolve(resolved);

                    Toast.makeText(SplashActivity.this,
                            String.format("%s records in conflict. Resolve by taking remote records",
                                    conflicts.size()), Toast.LENGTH_LONG).show();
                }
            });
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
            // Deleted and merged dataset notices are not handled here; both methods return false.
            return false;
        }

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
            return false;
        }

        @Override
        public void onFailure(final DataStorageException dse) {
            // A storage or sync error hides the progress bar and ends with an error dialog.
            CustomProgressBar.hideProgressBar();
            DialogConstant.showErrorMessageHTTP(SplashActivity.this, HTTPKeys.RETROFIT_FAILURE);
        }
    };

    /*AWS Cognito Session*/
    class AWSSessionToken extends AsyncTask<CognitoUserSession, Void, AWSSessionCredentials> {

        private Exception exception;
        String identityId = "";

        /**
         * Exchanges the user-pool ID token for AWS credentials through the identity pool named in
         * resources, in US_EAST_1; the login key is the login provider id joined with the
         * user-pool id.
         */
        protected AWSSessionCredentials doInBackground(CognitoUserSession... userSessions) {
            CognitoCachingCredentialsProvider cognitoCachingCredentialsProvider = null;
            try{
                cognitoCachingCredentialsProvider = new CognitoCachingCredentialsProvider(
                        SplashActivity.this,
                        getResources().getString(R.string.aws_federated_identity_id), // Identity Pool ID
                        Regions.US_EAST_1 // Region
                );

                Map<String, String> logins = new HashMap<String, String>();
                logins.put(
                        getResources().getString(R.string.aws_login_provider_id)
                                + getResources().getString(R.string.aws_user_pool_id),
                        userSessions[0].getIdToken().getJWTToken());

                cognitoCachingCredentialsProvider.setLogins(logins);

                // The same login pair is also given to CognitoSyncClientManager, so it holds this
                // login when onPostExecute opens the dataset.
                CognitoSyncClientManager.addLogins(
                        getResources().getString(R.string.aws_login_provider_id)
                                + getResources().getString(R.string.aws_user_pool_id),
                        userSessions[0].getIdToken().getJWTToken());

                return cognitoCachingCredentialsProvider.getCredentials();
            } catch (Exception e) {
                this.exception = e;
                Log.e("DRB", e.toString());
                return null;
            }
        }

        protected void onPostExecute(AWSSessionCredentials response) {
            // Follows the same record-count rule as the Facebook task, but it does not hide the
            // progress bar before MenuScreen opens, and a null result also shows an error dialog
            // besides the log line.
            if(response!=null){
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.ACCESS_KEY, response.getAWSAccessKeyId());
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.SECRET_KEY, response.getAWSSecretKey());
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, response.getSessionToken());

                Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                List<Record> records = dataset.getAllRecords();

                if (records.size() >= 5) {
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(0).getKey(), records.get(0).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(1).getKey(), records.get(1).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(2).getKey(), records.get(2).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(3).getKey(), records.get(3).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(4).getKey(), records.get(4).getValue());
                    ActivityUtils.getInstance().invokeActivity(SplashActivity.this, MenuScreen.class, true);
                } else {
                    dataset.synchronize(sync);
                }
            } else {
                Log.e("DRB", "No Cognito Session Token Has Been Created");
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SplashActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        }
    }

    /*AWS Google Session*/
    class AWSGoogleSessionToken extends AsyncTask<String, Void, AWSSessionCredentials> {

        private Exception exception;
        String identityId = "";

        /**
         * Saves the Google token and its type again, registers the token under the Google login
         * key and fetches credentials; these preference writes happen on the background thread.
         */
        protected AWSSessionCredentials doInBackground(String... params) {
            try{
                String token = params[0];
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.ACCESS_TOKEN, token);
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.TOKEN_TYPE, PreferenceKeys.GOOGLE.getKey());

                // add the Google login
                CognitoSyncClientManager.addLogins("accounts.google.com", token);

                return CognitoSyncClientManager.credentialsProvider.getCredentials();
            } catch (Exception e) {
                this.exception = e;
                Log.e("DRB", e.toString());
                return null;
            }
        }

        protected void onPostExecute(final AWSSessionCredentials response) {
            if(response!=null){
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.ACCESS_KEY, response.getAWSAccessKeyId());
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.SECRET_KEY, response.getAWSSecretKey());
                DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, response.getSessionToken());

                // CognitoSyncClientManager is set up again after the credentials arrive and before
                // the customer dataset is opened.
                CognitoSyncClientManager.init(SplashActivity.this.getApplicationContext());

                Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                List<Record> records = dataset.getAllRecords();

                // Same rule as the other tasks: five or more local records are copied and
                // MenuScreen opens, otherwise the dataset syncs through sync.
                if(records.size() > 0 && records.size() >= 5) {
                    CustomProgressBar.hideProgressBar();
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(0).getKey(), records.get(0).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(1).getKey(), records.get(1).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(2).getKey(), records.get(2).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(3).getKey(), records.get(3).getValue());
                    DRBPreference.getInstance(SplashActivity.this).addValue(records.get(4).getKey(), records.get(4).getValue());
                    ActivityUtils.getInstance().invokeActivity(SplashActivity.this, MenuScreen.class, true);
                } else {
                    dataset.synchronize(sync);
                }
            } else {
                Log.e("DRB", "No Google Session Token Has Been Created");
            }
        }
    }

    /**
     * Records the token as a Facebook login in preferences and in CognitoSyncClientManager before
     * the credentials task runs, because that task reads the shared provider, which needs the
     * login present.
     */
    private void setSessionTokenForFacebook(String accessToken) {
        DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.ACCESS_TOKEN, accessToken);
        DRBPreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.TOKEN_TYPE, PreferenceKeys.FACEBOOK.getKey());

        // add the Facebook login
        CognitoSyncClientManager.addLogins("graph.facebook.com", accessToken);

        new AWSFacebookSessionToken().execute();
    }

    /*
    Call GET WLMTokenAPI to get Access Token which will be used for WLMA GET APIs
     */
    private void callGetWLMTokenAPI() {
        //Show ProgressBar
        CustomProgressBar.showProgressBar(this, true, "splash");
        // Token requests use the separate APIFactoryWLMToken client; the body carries the client
        // id, package name and grant type from string resources.
        EndPointInterfaceWLM wlmApi = APIFactoryWLMToken.getRetrofitClientWLM(this).create(EndPointInterfaceWLM.class);
        //RequestBody
        HashMap<String, String> inputMap = new HashMap<>();
        inputMap.put("ClientId", getResources().getString(R.string.wlma_client_id));
        inputMap.put("AppPackageName", getResources().getString(R.string.wlma_package_name));
        inputMap.put("grant_type", getResources().getString(R.string.app_grant_type));

        Call<ResponseBody> call = wlmApi.requestGetToken(inputMap);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // A 200 with an access_token field stores the token and only then starts the
                    // configurable-text request; a body without that field throws JSONException,
                    // hides the progress bar and ends the chain.
                    if (response.code() == 200) {
                        try {
                            String responseString = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObject = new JSONObject(responseString);
                            DRBRememberMePreference.getInstance(SplashActivity.this).addValue(PreferenceKeys.WLMA_ACCESS_TOKEN, jsonObject.getString("access_token"));
                            //Call GET ConfigurableText API
                            callGetConfigurableTextAPI();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A non-2xx token response hides the progress bar and passes the response to
                    // HelperMethods, so the configurable text is never requested.
                    if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, SplashActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure on the token request shows an error dialog and the splash
                // stays in place.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SplashActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Reads the wash-plan items and sets the plan flags from their slot numbers; nothing waits on
     * this call, and a non-success response is ignored.
     */
    protected void callGETWLMWashPlans() {
        EndPointInterfaceWLM wlmApi = APIFactoryWLM.getRetrofitClientWLM(this).create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = wlmApi.getConfigurableItemById(
                getResources().getString(R.string.api_organisation_code),
                "washplans");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && (response.code() == 200)) {
                    try {
                        String responseString = HelperMethods.responseYesSuccessful(response);
                        JSONArray json = new JSONArray(responseString);
                        String item = json.toString();
                        // The parsed array is turned back into text, checked against "null" and
                        // empty text, and then parsed again for the loop.
                        if (!item.equals("null") && !item.equals("")) {
                            JSONArray jsonArray = new JSONArray(item);

                            int noOfSlotsAvailable = jsonArray.length();

                            for (int index = 0; index < noOfSlotsAvailable; index++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(index);

                                // SlotNumber arrives as a string and is parsed as an integer:
                                // "2150" sets hasPassPlans, "3000" sets hasClubPlans, and "1999"
                                // or "4000" set neither; once a flag is true it stays true.
                                Integer slotOfItem = Integer.parseInt(jsonObject.getString("SlotNumber"));

                                if ((slotOfItem >= 2000) && (slotOfItem <= 2999))
                                    hasPassPlans = true;

                                if ((slotOfItem >= 3000) && (slotOfItem <= 3999))
                                    hasClubPlans = true;

                            }
                        }
                    } catch (Exception e) {
                        // Any parse error, such as a non-numeric SlotNumber, ends the loop, and
                        // flags set by earlier items remain.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed wash-plan request hides the progress bar and shows an error dialog,
                // even though the token chain may still be running.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SplashActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

}
