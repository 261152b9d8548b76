/*
 * Keeps AWS temporary credentials fresh for the signed-in customer. onHandleWork starts a Timer
 * that fires at once and then every NOTIFY_INTERVAL, and each tick posts callAccessToken to
 * mHandler so that the AsyncTasks it starts are created on the handler's thread. callAccessToken
 * picks a path by the stored account type. User-pool accounts go through getSessionInBackground
 * and authenticationHandler to AWSSessionToken. Social accounts hand the stored Facebook or Google
 * token to AWSFacebookSessionToken or AWSGoogleSessionToken. When credentials come back, each path
 * writes the key, secret and session token to DRBPreference and copies the first five CUSTOMER
 * dataset records into it, going through the shared sync callback when fewer than five exist
 * locally.
 */
package com.zensarel.webservice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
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
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.IntentKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Job service that, once started, refreshes the stored AWS credentials every ten minutes until it
 * is destroyed.
 * User-pool accounts get a new session from the pool. Social accounts reuse the stored Facebook or
 * Google access token. Either way, the temporary key, secret and session token are written to
 * DRBPreference and the customer dataset is copied into preferences.
 */
public class GetDRBTokenRefresh extends JobIntentService {
    private static final String TAG = "GetDRBAccessToken";
    /**
     * Created when the service object is constructed, so it posts to the Looper of that thread;
     * the Timer thread has no Looper of its own and hands every run to this handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared by onHandleWork and onDestroy. It is null until the first job arrives and is replaced
     * on every later job.
     */
    private Timer timerForAPI;

    /**
     * Timer interval
     * 10 minutes
     */
    private static final long NOTIFY_INTERVAL = 60 * 10 * 1000;
    /**
     * 1001 keeps this job apart from the 1000 and 1003 used by the WLMA services in this package,
     * since enqueueWork ties an id to one service class.
     */
    private static final int JOB_ID = 1001;

    /**
     * Entry point for callers: it queues the intent under JOB_ID, which leads to onHandleWork; the
     * intent's contents are never read.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GetDRBTokenRefresh.class, JOB_ID, work);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the timer thread and drops any pending run, so no refresh starts after
        // the service is gone; the field is null when no job ever arrived.
        if (timerForAPI != null) {
            timerForAPI.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // An earlier timer is cancelled first, so a repeated enqueue leaves one schedule rather
        // than two timers refreshing side by side.
        if (timerForAPI != null) {
            timerForAPI.cancel();
        }
        timerForAPI = new Timer();
        // Delay 0 runs the first refresh at once. Later runs follow 600000 ms (60 * 10 * 1000)
        // after the previous run actually started.
        timerForAPI.schedule(new callAPITask(), 0, NOTIFY_INTERVAL);
    }


    /**
     * Class to call the API
     */
    class callAPITask extends TimerTask {

        @Override
        public void run() {
            // The timer thread only posts; the refresh runs on mHandler's thread, which is where
            // the AsyncTask.execute calls in callAccessToken are made.
            mHandler.post(new Runnable() {
                public void run() {
                    // With no connection the tick is skipped entirely, and the next try comes one
                    // interval later.
                    if (CheckInternet.isInternetOn(getApplicationContext())) {
                        callAccessToken();
                    }
                }
            });
        }
    }

    /**
     * This method refreshes or gets new access token using Cognito.
     **/
    private void callAccessToken() {
        // The current user's id is read before any branch but is used only on the user-pool path
        // below.
        String userId = AppHelper.getPool().getCurrentUser().getUserId();
        DRBPreference preference = DRBPreference.getInstance(getApplicationContext());
        String username = preference.getValue(PreferenceKeys.USERNAME);

        // Any stored type other than the social registration key counts as a user-pool account.
        // Because equals is called on the stored value, CUSTOMER_ACCOUNT_TYPE must be present.
        if (!preference.getValue(PreferenceKeys.CUSTOMER_ACCOUNT_TYPE).equals(IntentKeys.SOCIAL_REGISTRATION.getKey())) {
            // An empty USERNAME means there is no user-pool sign-in to renew, so nothing is
            // requested this tick. The user passed to getUser comes from userId, not from this
            // preference.
            if (!username.equals("")) {
                CognitoUser user = AppHelper.getPool().getUser(userId);
                // Runs asynchronously, and the result arrives in authenticationHandler. That
                // handler may first ask for credentials through getAuthenticationDetails before it
                // reaches onSuccess.
                user.getSessionInBackground(authenticationHandler);
            }
        } else {
            //  It does not get session info. for Google and Facebook, it only gets the access token.
            //  It is the access token to get new session token from amazon cognito.
            String accessToken = preference.getValue(PreferenceKeys.ACCESS_TOKEN);
            // Only null is checked here, and TOKEN_TYPE must then be stored too. A type that
            // matches neither FACEBOOK nor GOOGLE does nothing this tick.
            if (accessToken != null) {
                String tokenType = preference.getValue(PreferenceKeys.TOKEN_TYPE);
                if (tokenType.equals(PreferenceKeys.FACEBOOK.getKey())) {
                    // The Facebook path registers the login on this thread and then fetches
                    // credentials in a task. The Google path does both inside its task.
                    setSessionTokenForFacebook(accessToken);
                } else if(tokenType.equals(PreferenceKeys.GOOGLE.getKey())){
                    new AWSGoogleSessionToken().execute(accessToken);
                }
            }
        }
    }

    /**
     * Set session token for Facebook
     *
     * @param token facebook's access token
     **/
    private void setSessionTokenForFacebook(String token) {
        DRBPreference preference = DRBPreference.getInstance(getApplicationContext());
        // Stores the token and marks the type as Facebook. It then adds the token to the shared
        // login map before credentials are requested, so getCredentials runs with this login.
        preference.addValue(PreferenceKeys.ACCESS_TOKEN, token);
        preference.addValue(PreferenceKeys.TOKEN_TYPE, PreferenceKeys.FACEBOOK.getKey());
        CognitoSyncClientManager.addLogins("graph.facebook.com", token);

        // getCredentials is a network call, so it is made in the task's background step.
        new GetDRBTokenRefresh.AWSFacebookSessionToken().execute();
    }

    /**
     * Fetches credentials from the shared provider in CognitoSyncClientManager off the main
     * thread. It then stores them and copies the customer dataset in onPostExecute.
     */
    class AWSFacebookSessionToken extends AsyncTask<Void, Void, AWSSessionCredentials> {

        @Override
        protected AWSSessionCredentials doInBackground(Void... voids) {
            try {
                return CognitoSyncClientManager.credentialsProvider.getCredentials();
            } catch (Exception e) {
                // Any exception becomes null, which onPostExecute reports with a log line; the
                // credentials stored earlier are left as they are.
                return null;
            }
        }

        @Override
        protected void onPostExecute(AWSSessionCredentials credentials) {
            if (credentials != null) {
                System.out.println("session token received");
                DRBPreference preference = DRBPreference.getInstance(getApplicationContext());
                // The three values overwrite the ones from the previous refresh under fixed keys.
                preference.addValue(PreferenceKeys.ACCESS_KEY, credentials.getAWSAccessKeyId());
                preference.addValue(PreferenceKeys.SECRET_KEY, credentials.getAWSSecretKey());
                preference.addValue(PreferenceKeys.SESSION_TOKEN, credentials.getSessionToken());

                CognitoSyncManager mCognitoSyncManager = CognitoSyncClientManager.getInstance();
                // Opens the local copy of the CUSTOMER dataset, creating it if it does not exist
                // yet.
                Dataset dataset = mCognitoSyncManager.openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());

                List<Record> list = dataset.getAllRecords();
                // Each record is stored under its own key, so the preference keys are whatever the
                // dataset holds. With 7 local records only indexes 0 to 4 are copied; with 3 the
                // dataset is synchronized instead, and sync copies the result.
                if (list.size() >= 5) {
                    preference.addValue(list.get(0).getKey(), list.get(0).getValue());
                    preference.addValue(list.get(1).getKey(), list.get(1).getValue());
                    preference.addValue(list.get(2).getKey(), list.get(2).getValue());
                    preference.addValue(list.get(3).getKey(), list.get(3).getValue());
                    preference.addValue(list.get(4).getKey(), list.get(4).getValue());
                } else {
                    dataset.synchronize(sync);
                }
            } else {
                Log.e("DRB", "No Facebook session token has been created");
            }
        }
    }

    /**
     * Unlike the Facebook task, this one saves the token, marks the type Google and adds the login
     * inside doInBackground, so all of it happens on the background thread.
     */
    class AWSGoogleSessionToken extends AsyncTask<String, Void, AWSSessionCredentials> {
        @Override
        protected AWSSessionCredentials doInBackground(String... params) {
            AWSSessionCredentials result = null;
            // Exactly one parameter is expected: the Google access token passed by
            // callAccessToken.
            String token = params[0];
            DRBPreference preference = DRBPreference.getInstance(getApplicationContext());
            preference.addValue(PreferenceKeys.ACCESS_TOKEN, token);
            preference.addValue(PreferenceKeys.TOKEN_TYPE, PreferenceKeys.GOOGLE.getKey());

            CognitoSyncClientManager.addLogins("accounts.google.com", token);
            //need to be called under background thread
            try {
                result = CognitoSyncClientManager.credentialsProvider.getCredentials();
            } catch (Exception e) {
                // A failure becomes null, which onPostExecute logs, and the stored credentials
                // stay unchanged.
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(AWSSessionCredentials result) {
            if (result != null) {
                System.out.println("Session Token received");
                DRBPreference preference = DRBPreference.getInstance(getApplicationContext());
                preference.addValue(PreferenceKeys.ACCESS_KEY, result.getAWSAccessKeyId());
                preference.addValue(PreferenceKeys.SECRET_KEY, result.getAWSSecretKey());
                preference.addValue(PreferenceKeys.SESSION_TOKEN, result.getSessionToken());

                // Only this path calls init before getInstance; the Facebook and user-pool tasks
                // go straight to getInstance.
                CognitoSyncClientManager.init(getApplicationContext());
                CognitoSyncManager mCognitoSyncManager = CognitoSyncClientManager.getInstance();
                Dataset dataset = mCognitoSyncManager.openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());

                List<Record> list = dataset.getAllRecords();
                // Same rule as the Facebook task: with at least five records the first five are
                // copied as they are, and otherwise a sync is started.
                if(list.size() >= 5){
                    preference.addValue(list.get(0).getKey(), list.get(0).getValue());
                    preference.addValue(list.get(1).getKey(), list.get(1).getValue());
                    preference.addValue(list.get(2).getKey(), list.get(2).getValue());
                    preference.addValue(list.get(3).getKey(), list.get(3).getValue());
                    preference.addValue(list.get(4).getKey(), list.get(4).getValue());
                }else{
                    dataset.synchronize(sync);
                }
            } else {
                Log.e("DRB", "No Google session token has been created");
            }
        }

    }

    /**
     * Shared by all three credential tasks and invoked when dataset.synchronize finishes.
     */
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {
        // determine what to do when the dataset is succesfully updated
        @Override
        public void onSuccess(Dataset dataset, List<Record> newRecords) {
            DRBPreference preference = DRBPreference.getInstance(getApplicationContext());
            // The first five records are copied only when the sync reports five or more. For
            // example, 2 reported records leave the preferences untouched.
            if (newRecords.size() >= 5) {
                preference.addValue(newRecords.get(0).getKey(), newRecords.get(0).getValue());
                preference.addValue(newRecords.get(1).getKey(), newRecords.get(1).getValue());
                preference.addValue(newRecords.get(2).getKey(), newRecords.get(2).getValue());
                preference.addValue(newRecords.get(3).getKey(), newRecords.get(3).getValue());
                preference.addValue(newRecords.get(4).getKey(), newRecords.get(4).getValue());
            }
        }

        @Override
        public void onFailure(DataStorageException dse) {}

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            // Takes the local record of every conflict, so remote values for conflicting keys are
            // dropped.
            List<Record> resolved = new ArrayList<>();
            for (SyncConflict conflict : conflicts) {
                resolved.add(conflict.getLocalRecord());
            }

            // Resolve conflict with local (this device's) records in this case
            dataset.resolve(resolved);

            // Return true so that synchronize() is retried
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
            // Keep the local copy of the dataset
            return false;
        }

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
            // Return false so that a sync is not automatically triggered
            return false;
        }
    };


    /**
     * Receives the result of getSessionInBackground started in callAccessToken; onSuccess leads on
     * to AWSSessionToken.
     */
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            // Get AWS session token on success of user session from cognitoUserSession
            cognitoUserSession.getIdToken().getJWTToken();
            // The session and device are stored in AppHelper before credentials are requested, so
            // they stay set even if the credential fetch later fails.
            AppHelper.setCurrSession(cognitoUserSession);

            AppHelper.newDevice(device);
            // The ID token of this session becomes the identity-pool login in AWSSessionToken.
            new AWSSessionToken().execute(cognitoUserSession);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
            // Changes the default locale for the whole process, so every later locale-dependent
            // formatting is affected, not just this sign-in.
            Locale.setDefault(Locale.US);

            // The userId Cognito asks about is handed on and kept by getUserAuthentication.
            getUserAuthentication(continuation, userId);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            // mfaAuth only stores the continuation in a field, and continueTask is not called on
            // this path.
            mfaAuth(continuation);
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            /*
             * For Custom authentication challenge, implement your logic to present challenge to the
             * user and pass the user's responses to the continuation.
             */
            if ("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {
                // This is the first sign-in attempt for an admin created user
                newPasswordContinuation = (NewPasswordContinuation) continuation;
                // The current and required attributes go to AppHelper. Any other challenge name
                // gets no action.
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                        newPasswordContinuation.getRequiredAttributes());
            }
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };

    /**
     * Passes the user name and the stored password to Cognito and continues the
     * authentication.
     *
     * @param authenticationContinuation object is passed to this method
     * @param username                   user name for cognito
     **/
    private void getUserAuthentication(AuthenticationContinuation authenticationContinuation, String username) {
        // A null username keeps the field's previous value, which is null before the first call.
        if (username != null) {
            this.username = username;
            AppHelper.setUser(username);
        }
        DRBPreference preference = DRBPreference.getInstance(getApplicationContext());
        String password = preference.getValue(PreferenceKeys.PASSWORD);
        // Use the password stored in the preferences
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(this.username, password, null);
        // Sends the stored PASSWORD with null validation data.
        authenticationContinuation.setAuthenticationDetails(authenticationDetails);
        // Resumes the sign-in started by getSessionInBackground; Cognito then reports onSuccess or
        // onFailure on authenticationHandler.
        authenticationContinuation.continueTask();
    }

    /**
     * Get multiple factor authentication
     *
     * @param continuation extended interface to provide more input to Cognito
     **/
    private void mfaAuth(MultiFactorAuthenticationContinuation continuation) {

        // Keeps the continuation, and no MFA code is supplied here.
        multiFactorAuthenticationContinuation = continuation;
    }


    private MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;
    /**
     * The last user id handed in by getAuthenticationDetails. It is separate from the USERNAME
     * preference read in callAccessToken.
     */
    private String username;
    private ForgotPasswordContinuation forgotPasswordContinuation;
    private NewPasswordContinuation newPasswordContinuation;

    /**
     * Exchanges a user-pool session's ID token for AWS credentials through the federated identity
     * pool, then stores them the same way the social tasks do.
     */
    public class AWSSessionToken extends AsyncTask<CognitoUserSession, Void, AWSSessionCredentials> {
        private Exception exception;
        String identityId = "";

        protected AWSSessionCredentials doInBackground(CognitoUserSession... session) {
            Resources resources = getApplicationContext().getResources();
            // The identity pool id comes from string resources, and a new provider for region
            // US_EAST_1 is built on every run.
            String identityPoolId = resources.getString(R.string.aws_federated_identity_id);

            // Create a credentials provider, or use the existing provider.
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(), identityPoolId, Regions.US_EAST_1);

            Map<String, String> logins = new HashMap();
            // The login key is the provider id string followed directly by the user pool id, with
            // nothing in between. Its value is the session's ID token JWT.
            String loginKey = resources.getString(R.string.aws_login_provider_id) + resources.getString(R.string.aws_user_pool_id);
            logins.put(loginKey, session[0].getIdToken().getJWTToken());
            credentialsProvider.setLogins(logins);
            // The same login is also added to CognitoSyncClientManager, so the shared manager used
            // in onPostExecute has it too.
            CognitoSyncClientManager.addLogins(loginKey, session[0].getIdToken().getJWTToken());
            // A network call, so it stays in doInBackground. A failure gives null, and the stored
            // credentials stay until the next refresh.
            try {
                return credentialsProvider.getCredentials();
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        protected void onPostExecute(AWSSessionCredentials credentials) {
            // On failure nothing is written and no dataset sync starts.
            if (credentials == null) {
                return;
            }
            DRBPreference preference = DRBPreference.getInstance(getApplicationContext());
            preference.addValue(PreferenceKeys.ACCESS_KEY, credentials.getAWSAccessKeyId());
            preference.addValue(PreferenceKeys.SECRET_KEY, credentials.getAWSSecretKey());
            preference.addValue(PreferenceKeys.SESSION_TOKEN, credentials.getSessionToken());

            CognitoSyncManager mCognitoSyncManager = CognitoSyncClientManager.getInstance();
            Dataset dataset = mCognitoSyncManager.openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());

            List<Record> list = dataset.getAllRecords();
            // With five or more local records the first five are copied; otherwise sync copies
            // whatever synchronize brings down.
            if(list.size() >= 5){
                preference.addValue(list.get(0).getKey(), list.get(0).getValue());
                preference.addValue(list.get(1).getKey(), list.get(1).getValue());
                preference.addValue(list.get(2).getKey(), list.get(2).getValue());
                preference.addValue(list.get(3).getKey(), list.get(3).getValue());
                preference.addValue(list.get(4).getKey(), list.get(4).getValue());
            }else{
                dataset.synchronize(sync);
            }

        }
    }
}
