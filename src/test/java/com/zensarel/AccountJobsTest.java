/*
 * Runs each account task end to end on the real activities, from launch and sign-up through
 * profile, log-in, password changes and sign-out, against a replacement server whose state
 * persists within a test. Each test moves from screen to screen with next(...), types and clicks
 * through helpers, and checks results in the stored preferences, in the server's customer records,
 * and in the dialogs that have an OK button. Failures are forced by static switches on the
 * identity provider and the dataset sync, and by replacing the server field with a fresh server on
 * the same port. The OK-dialog helpers search the shown dialogs newest first, because answers may
 * arrive late and open dialogs over other screens.
 */
package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.zensarel.activity.AboutUsActivity;
import com.zensarel.activity.ChangePasswordActivity;
import com.zensarel.activity.ForgotPasswordActivity;
import com.zensarel.activity.GetStartedActivity;
import com.zensarel.activity.LoginActivity;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.MyInfoActivity;
import com.zensarel.activity.NewSignUpActivity;
import com.zensarel.activity.ScanBarcodeNew;
import com.zensarel.activity.SignUpActivity;
import com.zensarel.activity.SplashActivity;
import com.zensarel.activity.UpdateCustomerRecord;
import com.zensarel.activity.WashPlansActivity;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.SignUpConfirm;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.DialogConstant;
import com.zensarel.webservice.GenerateCodeService;
import com.zensarel.webservice.GetDRBTokenRefresh;
import com.zensarel.webservice.GetWLMAAccessToken;
import com.zensarel.webservice.GetWLMACustomerDetail;
import com.zensarel.utility.IntentKeys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Collections;
import java.util.Map;

import stubserver.ApiReplacement;

/** The account jobs: sign-up, confirmation, profile, log-in, passwords, sign-out. */
public class AccountJobsTest extends AppTestBase {

    /**
     * The account most tests sign up, confirm and log in with.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "Passw0rd!";

    @Test
    @Config(instrumentedPackages = "com.amazonaws.mobileconnectors.cognitoidentityprovider") // the pool's clock is the phone's
    public void restoreTheSessionAtLaunch() { // J1
        // newCustomer leaves a signed-up, confirmed account with a finished profile, so the next
        // launch goes straight to the menu.
        newCustomer();
        startApp();
        next(MenuScreen.class);
        // The user pool's current user is the one restored from the stored session.
        assertEquals(EMAIL, AppHelper.getPool().getCurrentUser().getUserId());
        // the session's hour has passed: the pool renews it, the app keeps no password to ask with
        advance(61 * 60 * 1000L);
        startApp();
        next(MenuScreen.class);
        // The same user is restored after the expiry, without the test typing any password.
        assertEquals(EMAIL, AppHelper.getPool().getCurrentUser().getUserId());
    }

    @Test
    public void readTheIntroSlidesAndProceed() { // J2
        startApp();
        GetStartedActivity intro = next(GetStartedActivity.class);
        ViewPager pager = intro.findViewById(R.id.view_pager_get_started);
        // The intro has exactly two slides.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(loaded(intro.findViewById(R.id.welcome_text)).contains("Welcome to Riverside Car Wash"));
        pager.setCurrentItem(1);
        // idle lets the pager lay out the second page, whose web views are only loaded then.
        idle();
        assertTrue(loaded(intro.findViewById(R.id.webView_overview)).contains("Soft-touch washes"));
        assertTrue(loaded(intro.findViewById(R.id.webView_gift)).contains("Send a wash or a gift card"));
        assertTrue(loaded(intro.findViewById(R.id.webView_vacuum)).contains("Buy vacuum time"));
        ViewGroup dots = intro.findViewById(R.id.extensible_page_indicator);
        assertEquals(2, dots.getChildCount());
        // The current page's dot is drawn wider than the others, which is how the indicator marks
        // it.
        assertTrue("the second dot is the current one",
                dots.getChildAt(1).getLayoutParams().width > dots.getChildAt(0).getLayoutParams().width);
        click(intro, R.id.button_proceed);
        next(LoginActivity.class);
    }

    @Test
    public void signUpWithEmailAndPassword() { // J3
        LoginActivity login = startAtLogin();
        click(login, R.id.register_here);
        NewSignUpActivity signUp = next(NewSignUpActivity.class);
        // The address is typed with mixed case in both the name and the domain.
        type(signUp, R.id.editText_email, "Ann@Example.COM");
        type(signUp, R.id.editText_password, PASSWORD);
        type(signUp, R.id.editText_confirm_password, PASSWORD);
        click(signUp, R.id.submit_button);
        SignUpConfirm confirm = next(SignUpConfirm.class);
        // The sign-up screen closes itself once the confirm screen opens, so back does not return
        // to the filled-in form.
        assertTrue(signUp.isFinishing());
        assertEquals("Ann@example.com", text(confirm, R.id.editTextConfirmUserId));
        // The destination is masked to its first letters, A*** for the name and e*** for the
        // domain, with the ending kept.
        assertTrue(screenTexts(confirm), screenTexts(confirm).contains("A confirmation code was sent to A***@e***.com via EMAIL"));
    }

    @Test
    public void confirmTheAccountAfterResendingTheCode() { // J4
        SignUpConfirm confirm = signUp(startAtLogin(), EMAIL, PASSWORD);
        click(confirm, R.id.resend_confirm_req);
        // The resend answer comes back in an OK dialog, which must be closed before typing into
        // the screen.
        waitUntil("the resend message", () -> okDialogText().contains("Confirmation code sent."));
        clickOk();
        // The code read after the resend is the one used to confirm, so the newer code is expected
        // to be accepted.
        String second = codeFromLog();
        type(confirm, R.id.editTextConfirmCode, second);
        click(confirm, R.id.confirm_button);
        UpdateCustomerRecord record = next(UpdateCustomerRecord.class);
        assertTrue(confirm.isFinishing());
        // A new account without a customer record sees the register button on the record screen.
        assertTrue(screenTexts(record), record.findViewById(R.id.button_register_customer).isShown());
    }

    @Test
    public void logInUnconfirmedConfirmsAndGoesToTheProfile() { // J4, the LOGIN path
        LoginActivity login = startAtLogin();
        // Backing out of the confirm screen leaves the account created but unconfirmed.
        click(signUp(login, EMAIL, PASSWORD), R.id.image_view_back);
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login_button);
        // Logging in to an unconfirmed account opens the confirm screen instead of the menu.
        SignUpConfirm confirm = next(SignUpConfirm.class);
        type(confirm, R.id.editTextConfirmCode, codeFromLog());
        click(confirm, R.id.confirm_button);
        UpdateCustomerRecord record = next(UpdateCustomerRecord.class);
        assertEquals(EMAIL, record.getIntent().getStringExtra("Email"));
        // After confirming on this path the account is also signed in, so the pool reports it as
        // the current user.
        assertEquals(EMAIL, AppHelper.getPool().getCurrentUser().getUserId());
    }

    @Test
    public void completeTheProfileAsANewCustomer() throws Exception { // J5
        MenuScreen menu = newCustomer();
        assertTrue(screenTexts(menu), screenTexts(menu).contains("My Plan"));
        // A new customer gets a code starting with "W-" when no plate number is given.
        String code = pref(PreferenceKeys.CUSTOMER_CODE_KEY);
        assertTrue(code, code.startsWith("W-"));
        // The record is fetched back from the server by code and last name, so the fields are
        // checked as the server stored them.
        JSONObject customer = drb("GET", "/customer/" + code + "/Lee", null).getJSONObject("Customer");
        assertEquals(pref(PreferenceKeys.CUSTOMER_ID_KEY), customer.getString("Id"));
        assertEquals("Ann", customer.getString("FirstName"));
        // The search name is the last name, a comma and the first name, all in upper case: Lee and
        // Ann give "LEE,ANN".
        assertEquals("LEE,ANN", customer.getString("SearchName"));
        assertEquals("3125550142", customer.getString("PrimaryPhone"));
        assertEquals(EMAIL, customer.getString("Email"));
        assertEquals("IL", customer.getString("State"));
        assertEquals("60601", customer.getString("Zip"));
    }

    @Test
    public void completeTheProfileWithAPlateAlreadyOnRecord() throws Exception { // J5, the 409 path
        // Ann Lee was registered at the car wash under her plate before she got the app
        JSONObject counter = drb("PUT", "/customer", new JSONObject().put("Customer", new JSONObject()
                .put("FirstName", "Ann").put("LastName", "Lee").put("Code", "ABC123-IL")).toString()).getJSONObject("Customer");
        // The record above already exists on the server before this account is made, so
        // registering the plate runs into it.
        signUpAndConfirm(EMAIL, PASSWORD);
        click(next(UpdateCustomerRecord.class), R.id.button_register_customer);
        // Plate "ABC123" with the state the profile helper uses gives the code "ABC123-IL", which
        // the earlier record already holds.
        completeProfile(next(SignUpActivity.class), "ABC123");
        assertEquals("ABC123-IL", pref(PreferenceKeys.CUSTOMER_CODE_KEY));
        // The app takes over the existing record's id instead of creating a second customer.
        assertEquals(counter.getString("Id"), pref(PreferenceKeys.CUSTOMER_ID_KEY));
        // The phone from the profile is written onto that existing record.
        assertEquals("3125550142", drb("GET", "/customer/ABC123-IL/Lee", null).getJSONObject("Customer").getString("PrimaryPhone"));
    }

    @Test
    public void linkAnExistingCustomerRecordByScanningTheCode() { // J6
        signUpAndConfirm("dana@example.com", PASSWORD);
        UpdateCustomerRecord record = next(UpdateCustomerRecord.class);
        // Granting the camera permission first lets the scan screen go straight to the camera
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(record, R.id.button_scan);
        ScanBarcodeNew scan = next(ScanBarcodeNew.class);
        // The scan screen asks for a photo through the standard image-capture intent; the test
        // answers that request itself.
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A one-element array lets the listener lambda hand the bitmap back, since the local
        // variable must be effectively final.
        Bitmap[] picture = new Bitmap[1];
        CodeGenerator generator = new CodeGenerator();
        generator.generateBarFor("100201");
        generator.setResultListener(bitmap -> picture[0] = bitmap);
        // The barcode bitmap is made in the background, so the test waits until the listener has
        // filled the array.
        generator.execute();
        waitUntil("the barcode picture", () -> picture[0] != null);
        // The picture goes back in the "data" extra, where the image-capture intent returns its
        // thumbnail.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture[0]));
        // returnResult hands the scan screen's result back to the record screen, which puts the
        // decoded value in the bar code field.
        returnResult(record, scan);
        assertEquals("100201", text(record, R.id.bar_code_customer));
        type(record, R.id.customer_last_name, "Reyes");
        type(record, R.id.credit_card_customer, "1111");
        click(record, R.id.button_look_up_customer_record);
        waitUntil("the look-up result", () -> okDialogText().contains(app.getString(R.string.look_up_successfull)));
        // The successful look-up opens the profile already filled from the found customer, here
        // with the first name Dana.
        clickOk();
        SignUpActivity profile = next(SignUpActivity.class);
        assertEquals("Dana", text(profile, R.id.editText_first_name));
        ((CompoundButton) profile.findViewById(R.id.checkbox_terms_of_service)).setChecked(true);
        click(profile, R.id.submit_button);
        MenuScreen menu = next(MenuScreen.class);
        // The plan is shown only after the menu has loaded it, so the text is polled.
        waitUntil("the plan on Home", () -> screenTexts(menu).contains("Your wash pass is active."));
        // The scanned bar code becomes the stored customer code instead of a generated "W-" code.
        assertEquals("100201", pref(PreferenceKeys.CUSTOMER_CODE_KEY));
        assertTrue(screenTexts(menu), screenTexts(menu).contains("100201"));
    }

    @Test
    public void logInWithRememberMe() { // J7
        // sessionExpires signs the app out to a fresh login screen, which is where the remember-me
        // fields are read back later.
        LoginActivity login = sessionExpires(newCustomer());
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, "Wrong-pass1");
        click(login, R.id.login_button);
        // A wrong password gets the general sign-in failure message.
        waitUntil("the failure message", () -> okDialogText().contains(app.getString(R.string.sigin_failed)));
        clickOk();
        type(login, R.id.password, PASSWORD);
        ((CompoundButton) login.findViewById(R.id.remember_me)).setChecked(true);
        click(login, R.id.login_button);
        MenuScreen menu = next(MenuScreen.class);
        // The account name is stored after a log-in with remember me.
        assertEquals(EMAIL, pref(PreferenceKeys.USERNAME));
        assertTrue(pref(PreferenceKeys.CUSTOMER_CODE_KEY).startsWith("W-"));
        LoginActivity again = sessionExpires(menu);
        assertEquals(EMAIL, text(again, R.id.email));
        assertEquals(PASSWORD, text(again, R.id.password));
        // With remember me, the next login screen opens with the address, the password and the box
        // all restored.
        assertTrue(((CompoundButton) again.findViewById(R.id.remember_me)).isChecked());
    }

    @Test
    public void logInWithFacebook() { // J8
        // facebookProfile signs in through the Facebook result and reaches a profile filled from
        // its extras.
        SignUpActivity profile = facebookProfile();
        assertEquals(EMAIL, text(profile, R.id.editText_email));
        assertEquals("Ann", text(profile, R.id.editText_first_name));
        assertEquals("Lee", text(profile, R.id.editText_last_name));
        completeProfile(profile, null);
        // The stored token type records how the account signed in.
        assertEquals("FACEBOOK", pref(PreferenceKeys.TOKEN_TYPE));
        // the next start goes through the Facebook token to the menu
        startApp();
        next(MenuScreen.class);
    }

    @Test
    public void logInWithGoogle() { // J9
        LoginActivity login = startAtLogin();
        click(login, R.id.login_google_button);
        // The Google sign-in request is answered with a result carrying the account's address, id
        // and names.
        Intent google = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("google_email", EMAIL)
                .putExtra("google_id", "g-4711").putExtra("google_given_name", "Ann").putExtra("google_family_name", "Lee"));
        // A first Google sign-in without a customer record goes to the record screen.
        UpdateCustomerRecord record = next(UpdateCustomerRecord.class);
        click(record, R.id.button_register_customer);
        SignUpActivity profile = next(SignUpActivity.class);
        assertEquals("Ann", text(profile, R.id.editText_first_name));
        assertEquals("Lee", text(profile, R.id.editText_last_name));
        completeProfile(profile, null);
        // As with Facebook, the stored token type lets the next launch sign in again the same way.
        assertEquals("GOOGLE", pref(PreferenceKeys.TOKEN_TYPE));
        startApp();
        next(MenuScreen.class);
    }

    @Test
    public void resetAForgottenPassword() { // J10
        LoginActivity login = sessionExpires(newCustomer());
        click(login, R.id.forgot_password);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        type(forgot, R.id.email_edit_text, EMAIL);
        click(forgot, R.id.button_next);
        // Step two of the form appears only after the reset code has been sent, so the test waits
        // for it.
        waitUntil("step 2", () -> forgot.findViewById(R.id.layoutStep2).isShown());
        // The reset code is read from the log just as the sign-up codes are.
        type(forgot, R.id.code, codeFromLog());
        type(forgot, R.id.new_password, "N3w-Passw0rd");
        type(forgot, R.id.conform_password, "N3w-Passw0rd");
        click(forgot, R.id.button_change_password);
        waitUntil("the reset message", () -> okDialogText().contains(app.getString(R.string.password_changed_success)));
        clickOk();
        // The reset screen closes after the success dialog's OK.
        assertTrue(forgot.isFinishing());
        // The new password works on the login screen that was left open under the reset screen.
        logInAt(login, EMAIL, "N3w-Passw0rd");
    }

    @Test
    public void changeThePasswordFromTheMenu() { // J11
        MenuScreen menu = newCustomer();
        // The change-password screen is opened through the toolbar menu.
        menuItem(menu, R.id.menu_change_password);
        ChangePasswordActivity change = next(ChangePasswordActivity.class);
        type(change, R.id.oldPassword, PASSWORD);
        type(change, R.id.new_password, "N3w-Passw0rd");
        type(change, R.id.conform_password, "N3w-Passw0rd");
        click(change, R.id.button_change_password);
        waitUntil("the change message", () -> okDialogText().contains(app.getString(R.string.change_password_complete)));
        clickOk();
        assertTrue(change.isFinishing());
        // The session is ended first, so the log-in with the new password goes through the login
        // screen.
        logInAt(sessionExpires(menu), EMAIL, "N3w-Passw0rd");
    }

    @Test
    public void browseWashPlansWithoutLoggingIn() { // J12
        LoginActivity login = startAtLogin();
        click(login, R.id.wash_plans_button);
        // The plans screen is reached from the login screen without an account.
        WashPlansActivity plans = next(WashPlansActivity.class);
        String[] titles = {"Basic Monthly Pass", "Deluxe Monthly Pass", "Ultimate Monthly Pass", "Wash Club", "Premium Wash Club"};
        // The plans arrive asynchronously; waiting for the last title means the list has loaded.
        waitUntil("the plans", () -> screenTexts(plans).contains("Premium Wash Club"));
        for (String title : titles) {
            assertTrue(title, screenTexts(plans).contains(title));
        }
        // The plans are listed without prices, so no dollar sign appears anywhere on the screen.
        assertFalse("no prices", screenTexts(plans).contains("$"));
    }

    @Test
    public void readTheTermsAndPrivacyPolicy() { // J13
        signUpAndConfirm(EMAIL, PASSWORD);
        click(next(UpdateCustomerRecord.class), R.id.button_register_customer);
        SignUpActivity profile = next(SignUpActivity.class);
        // Each link opens the page named by its text in a dialog's web view.
        assertTrue(openLink(profile.findViewById(R.id.terms_of_service), "Terms of Use").endsWith("/pages/terms.html"));
        assertTrue(openLink(profile.findViewById(R.id.terms_of_service), "Privacy Policy").endsWith("/pages/privacy.html"));
        // The same pages are reached later from the About screen, after the profile is done.
        MenuScreen menu = completeProfile(profile, null);
        menuItem(menu, R.id.menu_about_us);
        AboutUsActivity about = next(AboutUsActivity.class);
        TextView privacy = about.findViewById(R.id.privacy_text);
        // The whole text of this view is the link, so it is passed as the text to find.
        assertTrue(openLink(privacy, privacy.getText().toString()).endsWith("/pages/privacy.html"));
    }

    @Test
    public void signOutWhenTheServerNoLongerKnowsTheCustomer() { // J14
        MenuScreen menu = newCustomer();
        // the back end loses the customer: a fresh server on the same port
        server.stop();
        // It is started on the port the app already uses, so no setting in the app changes.
        server = ApiReplacement.start(portOfApi());
        menuItem(menu, R.id.menu_my_info);
        MyInfoActivity info = next(MyInfoActivity.class);
        // Opening My Info asks the server for the customer, and the server's not-found message
        // comes back in an OK dialog.
        waitUntil("the server's message", () -> okDialogText().contains("Customer not found"));
        clickOk();
        LoginActivity login = next(LoginActivity.class);
        assertTrue(info.isFinishing());
        assertEquals("", pref(PreferenceKeys.USERNAME));
        assertEquals("", pref(PreferenceKeys.CUSTOMER_CODE_KEY));
        // Signing out clears the stored name and code to empty strings and leaves the pool with no
        // current user.
        assertNull(AppHelper.getPool().getCurrentUser().getUserId());
        assertTrue(screenTexts(login), login.findViewById(R.id.login_button).isShown());
    }

    @Test
    public void confirmOnAScreenOpenedWithoutExtras() { // J4
        click(signUp(startAtLogin(), EMAIL, PASSWORD), R.id.image_view_back);
        // The confirm screen is opened on its own, so the id has to be typed by hand.
        SignUpConfirm confirm = launch(new Intent(app, SignUpConfirm.class));
        type(confirm, R.id.editTextConfirmUserId, EMAIL);
        type(confirm, R.id.editTextConfirmCode, codeFromLog());
        click(confirm, R.id.confirm_button);
        // The dialog is found by its "confirmed" text, since other dialogs may also be open at the
        // time.
        waitUntil("the confirmation", () -> okDialog("confirmed") != null);
        clickOk("confirmed");
        // With no extras to say where to go next, the screen just closes after the confirmation.
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void logInUnconfirmedWhenTheIdentityServiceCannotBeReached() { // J4, the LOGIN path
        LoginActivity login = startAtLogin();
        click(signUp(login, EMAIL, PASSWORD), R.id.image_view_back);
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login_button);
        SignUpConfirm confirm = next(SignUpConfirm.class);
        type(confirm, R.id.editTextConfirmCode, codeFromLog());
        // The switch is static, so it is reset in finally; otherwise it would stay on for the
        // tests that run after this one.
        CognitoCredentialsProvider.unreachable = true;
        try {
            click(confirm, R.id.confirm_button);
            // Confirming also signs in, and that sign-in fails while the identity service cannot
            // be reached.
            waitUntil("the failure message", () -> okDialogText().contains("Sign-in failed"));
        } finally {
            CognitoCredentialsProvider.unreachable = false;
        }
    }

    @Test
    public void startAndLogInWhenTheIdentityServiceCannotBeReached() { // J1, J7
        MenuScreen menu = newCustomer();
        CognitoCredentialsProvider.unreachable = true;
        try {
            // The splash screen starts the app with the session that newCustomer left behind.
            launch(new Intent(app, SplashActivity.class));
            waitUntil("the start's error message", () -> {
                // Each poll advances the clock by one second, so timed steps in the start-up can
                // run until the error dialog shows and the progress indicator is gone.
                advance(1000);
                return !okDialogText().isEmpty() && !progressShown();
            });
            clickOk();
            // The sign-out is forced so that the log-in is tried by hand while the service is
            // still unreachable.
            LoginActivity login = sessionExpires(menu);
            type(login, R.id.email, EMAIL);
            type(login, R.id.password, PASSWORD);
            click(login, R.id.login_button);
            waitUntil("the log-in failure", () -> okDialogText().contains(app.getString(R.string.sigin_failed)));
        } finally {
            CognitoCredentialsProvider.unreachable = false;
        }
    }

    @Test
    public void logInWhenTheSyncFailsShowsAnError() { // J7
        LoginActivity login = sessionExpires(newCustomer());
        // Only the customer dataset's sync fails; the account itself is valid.
        Dataset.failingSync = DRBDataSet.CUSTOMER.getKey();
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login_button);
        // Both the failure message and the hidden progress indicator are required, so the log-in
        // must have fully stopped.
        waitUntil("the log-in failure", () -> okDialogText().contains(app.getString(R.string.sigin_failed)) && !progressShown());
    }

    @Test
    public void backgroundServicesStopTheirTimersWhenDestroyed() throws Exception { // J1, J15
        // The same check runs for all four background services listed here.
        for (Class<? extends JobIntentService> type : Arrays.asList(GetWLMAAccessToken.class,
                GetWLMACustomerDetail.class, GetDRBTokenRefresh.class, GenerateCodeService.class)) {
            ServiceController<? extends JobIntentService> service = Robolectric.buildService(type).create();
            // onHandleWork is protected on JobIntentService, so it is called through reflection to
            // run one round of work on the current thread.
            Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            // An empty intent is enough to make the service start its timer.
            work.invoke(service.get(), new Intent());
            service.destroy();
            // The field is read after destroy, so it is the timer the service made in that one
            // round of work.
            Field field = type.getDeclaredField("timerForAPI");
            field.setAccessible(true);
            try {
                ((Timer) field.get(service.get())).schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 0);
                fail(type.getSimpleName() + "'s timer still runs after the service is destroyed");
            } catch (IllegalStateException cancelled) {
                // the timer was cancelled
            }
        }
    }

    @Test
    public void logInWithoutRememberMeKeepsNoPassword() { // J7
        logInAt(sessionExpires(newCustomer()), EMAIL, PASSWORD);
        // Without remember me, the stored password is the empty string.
        assertEquals("", pref(PreferenceKeys.PASSWORD));
        // the next start still goes to the menu
        startApp();
        // The session is kept anyway, so a new start reaches the menu without the stored password.
        next(MenuScreen.class);
    }

    @Test
    public void facebookLogInAsksForEachPermission() { // J8
        LoginActivity login = startAtLogin();
        click(login, R.id.login_facebook_button);
        // The permissions asked for travel as a string list extra on the Facebook request.
        java.util.List<String> permissions = shadowOf(login).getNextStartedActivityForResult().intent.getStringArrayListExtra("fb_permissions");
        assertTrue(permissions.toString(), permissions.containsAll(Arrays.asList("public_profile", "email", "user_friends")));
    }

    @Test
    public void termsStayOpenWhenAnImageOfThePageFails() { // J13
        SignUpActivity profile = profile();
        // Closing the dialog after the failed image returns to the profile, which can still be
        // completed.
        imageOfThePageFails(profile.findViewById(R.id.terms_of_service), "Terms of Use");
        MenuScreen menu = completeProfile(profile, null);
        menuItem(menu, R.id.menu_about_us);
        TextView privacy = next(AboutUsActivity.class).findViewById(R.id.privacy_text);
        imageOfThePageFails(privacy, privacy.getText().toString());
    }

    @Test
    public void completeTheProfileWhileAnotherPhoneChangedARecord() throws Exception { // J5
        SignUpActivity profile = facebookProfile();
        // Another phone has changed the account type record before this one submits its profile.
        changedOnAnotherPhone("CUSTOMER_ACCOUNT_TYPE", IntentKeys.SOCIAL_REGISTRATION.getKey());
        completeProfile(profile, null);
        // The profile still completes, with a generated "W-" code.
        assertTrue(pref(PreferenceKeys.CUSTOMER_CODE_KEY).startsWith("W-"));
    }

    @Test
    public void completeTheProfileWhenTheSyncFailsShowsAnError() throws Exception { // J5
        SignUpActivity profile = facebookProfile();
        // A customer id written from another phone makes the profile save fail.
        changedOnAnotherPhone("CUSTOMER_ID", "999");
        // The profile never reaches the menu, so completeProfile ends in an AssertionError, which
        // is what is expected here.
        assertThrows(AssertionError.class, () -> completeProfile(profile, null));
        // The failure shows the generic error text in an OK dialog.
        assertTrue(okDialogText(), okDialogText().contains(app.getString(R.string.message_dialog_some_error_occurred)));
    }

    // --- helpers -----------------------------------------------------------------------------

    private String pref(PreferenceKeys key) {
        // Reads the main preferences, not the remember-me ones.
        return DRBPreference.getInstance(app).getValue(key);
    }

    private int portOfApi() {
        // The port is taken from the app's own API address, so a replacement server gets the
        // requests the app sends.
        return android.net.Uri.parse(app.getString(R.string.site_watch_api_environment)).getPort();
    }

    /** The server says the session's token expired: the app signs out to the log-in screen. */
    private LoginActivity sessionExpires(Activity on) {
        // The server's expired-token text is passed to the dialog helper, which shows it as if the
        // server had sent it.
        DialogConstant.showMessageFromServer(on, app.getString(R.string.security_token_expired_error));
        // idle lets the dialog appear before its OK is clicked.
        idle();
        clickOk();
        // After OK, the app is expected to land on the login screen.
        return next(LoginActivity.class);
    }

    private void logInAt(LoginActivity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.login_button);
        // The log-in counts as successful only when the menu opens.
        next(MenuScreen.class);
    }

    private void menuItem(MenuScreen menu, int id) {
        Toolbar toolbar = menu.findViewById(R.id.common_tool_bar);
        // performIdentifierAction returns true only when the toolbar menu handled the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** The showing dialog with an OK button, latest first. */
    private Dialog okDialog() {
        // An empty text is contained in any string, so this returns the newest showing dialog with
        // an OK button, whatever it says.
        return okDialog("");
    }

    /** The newest OK dialog that shows the text: a late answer to another screen may have opened one since. */
    private Dialog okDialog(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking from the end of the shown-dialog list finds the newest match first.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // A dialog counts only if it is still showing, has an OK button, and its visible
            // texts, joined with newlines, contain the text.
            if (dialog.isShowing() && dialog.findViewById(R.id.button_ok) != null
                    && String.join("\n", visibleTexts(dialog.getWindow().getDecorView())).contains(text)) return dialog;
        }
        return null;
    }

    private String okDialogText() {
        Dialog dialog = okDialog();
        // An empty string, rather than null, when no OK dialog is showing, so callers can test
        // contains() directly.
        return dialog == null ? "" : String.join("\n", visibleTexts(dialog.getWindow().getDecorView()));
    }

    private void clickOk() {
        clickOk("");
    }

    private void clickOk(String text) {
        // The OK button is clicked on the newest matching dialog, and idle lets the app act on it.
        okDialog(text).findViewById(R.id.button_ok).performClick();
        idle();
    }

    /** Taps the link of a text and returns the URL that the dialog's WebView loads. */
    private String openLink(TextView view, String link) {
        Spanned text = (Spanned) view.getText();
        // The link is found by its text's offset, and the clickable span covering that range is
        // the one tapped.
        int start = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(start, start + link.length(), ClickableSpan.class);
        spans[0].onClick(view);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's web view records the URL it loaded, which is returned after the dialog is
        // closed.
        String url = shadowOf((WebView) dialog.findViewById(R.id.terms_text)).getLastLoadedUrl();
        // Closing the dialog first means the next link opened from the same text gets a fresh
        // dialog.
        dialog.findViewById(R.id.close).performClick();
        idle();
        return url;
    }

    /** Opens the link of a text; an image of the page answers 404 and the page stays open. */
    private void imageOfThePageFails(TextView view, String link) {
        Spanned text = (Spanned) view.getText();
        int start = text.toString().indexOf(link);
        text.getSpans(start, start + link.length(), ClickableSpan.class)[0].onClick(view);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.terms_text);
        // The request stands for an image on the loaded page, not the page itself: isForMainFrame
        // is false and the URL is the page's URL plus "/logo.png".
        WebResourceRequest image = new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(shadowOf(page).getLastLoadedUrl() + "/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // A 404 for that image is sent straight to the web view's client, as the web view would
        // report it.
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, image, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        idle();
        // A failed image must not close the page's dialog.
        assertTrue(link + " still open", dialog.isShowing());
        dialog.findViewById(R.id.close).performClick();
        idle();
    }

    /** J8 up to the empty profile: a Facebook user registers as a new customer. */
    private SignUpActivity facebookProfile() {
        LoginActivity login = startAtLogin();
        click(login, R.id.login_facebook_button);
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        // The Facebook result carries the token, the user id, the full name, the address and the
        // two name parts.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("fb_access_token", "fb-token-ann")
                .putExtra("fb_user_id", "4711").putExtra("fb_name", "Ann Lee").putExtra("fb_email", EMAIL)
                .putExtra("fb_first_name", "Ann").putExtra("fb_last_name", "Lee"));
        // A first Facebook sign-in has no customer record, so the test chooses to register a new
        // one.
        click(next(UpdateCustomerRecord.class), R.id.button_register_customer);
        return next(SignUpActivity.class);
    }

    private static String loaded(WebView webView) {
        // The intro pages are filled with loadDataWithBaseURL, so their HTML is read from the last
        // such call, not from a loaded URL.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
