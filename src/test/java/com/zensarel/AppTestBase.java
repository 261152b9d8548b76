package com.zensarel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.sun.net.httpserver.HttpServer;
import com.zensarel.activity.EditEnteredCardDetails;
import com.zensarel.activity.EnterCardDetails;
import com.zensarel.activity.GetStartedActivity;
import com.zensarel.activity.LoginActivity;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.NewSignUpActivity;
import com.zensarel.activity.RecipientDetail;
import com.zensarel.activity.SelectState;
import com.zensarel.activity.SignUpActivity;
import com.zensarel.activity.SplashActivity;
import com.zensarel.activity.UpdateCustomerRecord;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.SignUpConfirm;
import com.zensarel.utility.ProgressHUD;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.ApiReplacement;

/**
 * Runs the app under Robolectric against the API replacement from stubs/, started on the port that
 * the app's own settings name. Screens are driven the way a user drives them: typing, clicking and
 * following the activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    static {
        // as on a phone, Retrofit then delivers callbacks on the main thread
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected Application app;
    protected ApiReplacement server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // an installed app is signed; the splash logs the signature's hash
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[]{new Signature("30820122")};
        shadowOf(app.getPackageManager()).installPackage(info);
        resetSingletons();
        server = ApiReplacement.start(Uri.parse(app.getString(R.string.site_watch_api_environment)).getPort());
    }

    /** Robolectric keeps a class's statics from one test to the next; a new app start has none. */
    private static void resetSingletons() throws Exception {
        String[][] fields = {
                {"com.zensarel.data.preference.DRBPreference", "drbPreference", "mContext"},
                {"com.zensarel.data.preference.DRBRememberMePreference", "drbPreference", "mContext"},
                {"com.zensarel.cognito.AppHelper", "appHelper", "userPool", "currSession", "userDetails"},
                {"com.zensarel.cognito.CognitoSyncClientManager", "syncClient", "credentialsProvider"},
                {"com.zensarel.data.LicensePlateModel", "licensePlateModel"},
                {"com.zensarel.utility.CustomProgressBar", "pDialog"},
                {"com.facebook.AccessToken", "current"}};
        for (String[] names : fields) {
            for (int i = 1; i < names.length; i++) {
                java.lang.reflect.Field field = Class.forName(names[0]).getDeclaredField(names[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // job enqueuers cached from an earlier test hold that test's scheduler
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
        Dataset.failingSync = null;
    }

    /** Starts an activity and lets it settle. */
    protected <T extends Activity> T launch(Intent intent) {
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, also what background threads post, until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity that the app started, launched the way the system would. */
    protected <T extends Activity> T next(Class<T> expected) {
        waitUntil("start of " + expected.getSimpleName(), () -> peekNext(expected));
        Intent intent = shadowOf(app).getNextStartedActivity();
        return launch(intent);
    }

    private boolean peekNext(Class<?> expected) {
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName()))
                return true;
            shadowOf(app).getNextStartedActivity();
        }
        return false;
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    protected void returnResult(Activity caller, Activity callee) {
        assertTrue(callee.getClass().getSimpleName() + " finished", callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    /** The last code that the user pool stand-in sent, as read from the log. */
    protected static String codeFromLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CognitoStandIn");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    /** Starts the app from its launcher screen and waits until the splash moves on. */
    protected SplashActivity startApp() {
        SplashActivity splash = launch(new Intent(app, SplashActivity.class));
        waitUntil("the splash's next screen", () -> {
            advance(1000);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        return splash;
    }

    /** From the start through the intro slides to the log-in screen. */
    protected LoginActivity startAtLogin() {
        startApp();
        click(next(GetStartedActivity.class), R.id.skip_get_started);
        return next(LoginActivity.class);
    }

    /** J3: a new user fills in the sign-up form from the log-in screen, up to the confirmation screen. */
    protected SignUpConfirm signUp(LoginActivity login, String email, String password) {
        click(login, R.id.register_here);
        NewSignUpActivity signUp = next(NewSignUpActivity.class);
        type(signUp, R.id.editText_email, email);
        type(signUp, R.id.editText_password, password);
        type(signUp, R.id.editText_confirm_password, password);
        click(signUp, R.id.submit_button);
        return next(SignUpConfirm.class);
    }

    /** J3 and J4: a new user signs up on the log-in screen and confirms the code from the log. */
    protected SignUpConfirm signUpAndConfirm(String email, String password) {
        SignUpConfirm confirm = signUp(startAtLogin(), email, password);
        type(confirm, R.id.editTextConfirmCode, codeFromLog());
        click(confirm, R.id.confirm_button);
        return confirm;
    }

    /** J5: the profile of a new customer, filled in on SignUpActivity, ends at the menu. */
    protected MenuScreen completeProfile(SignUpActivity profile, String plate) {
        type(profile, R.id.editText_first_name, "Ann");
        type(profile, R.id.editText_last_name, "Lee");
        type(profile, R.id.phone_number, "3125550142");
        type(profile, R.id.editText_address1, "1 Main St");
        type(profile, R.id.editText_city, "Chicago");
        pickFromSelectState(profile, R.id.select_state, "Illinois");
        type(profile, R.id.editText_zip_code_us, "60601");
        if (plate != null) {
            type(profile, R.id.editText_plate_number, plate);
            pickFromSelectState(profile, R.id.select_plate_state, "Illinois");
        }
        ((CompoundButton) profile.findViewById(R.id.checkbox_terms_of_service)).setChecked(true);
        click(profile, R.id.submit_button);
        return next(MenuScreen.class);
    }

    /** Sign-up and confirmation, then "register as a new customer": the empty profile. */
    protected SignUpActivity profile() {
        signUpAndConfirm("ann@example.com", "Passw0rd!");
        click(next(UpdateCustomerRecord.class), R.id.button_register_customer);
        return next(SignUpActivity.class);
    }

    /** J3 to J5 in a row: a signed-in new customer at the menu. */
    protected MenuScreen newCustomer() {
        return completeProfile(profile(), null);
    }

    /** Taps a state or country field, picks the row in SelectState and hands the choice back. */
    protected void pickFromSelectState(Activity screen, int field, String row) {
        click(screen, field);
        SelectState list = next(SelectState.class);
        waitUntil("the list", () -> hasRows(list, R.id.recycler_view_state));
        pickRow(list, R.id.recycler_view_state, row);
        returnResult(screen, list);
    }

    /** Clicks the row of a list that shows the given text. */
    protected void pickRow(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (String.join("\n", visibleTexts(row)).contains(text)) {
                View clickable = row.findViewById(R.id.card_view) != null ? row.findViewById(R.id.card_view) : row;
                clickable.performClick();
                idle();
                return;
            }
        }
        fail("no row " + text + " in " + visibleTexts(list));
    }

    /** Types a card's details on a card screen. */
    protected void enterCard(Activity screen, String number, String month, String year, String cvv, String zip) {
        type(screen, R.id.credit_card_number, number);
        type(screen, R.id.mm, month);
        type(screen, R.id.yy, year);
        type(screen, R.id.cvv, cvv);
        type(screen, R.id.editText_zip_code, zip);
    }

    /** Types the card number with a valid expiry, CVV and ZIP and goes on. */
    protected void enterCard(EnterCardDetails card, String number) {
        enterCard(card, number, "12", String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 2) % 100), "123", "60601");
        click(card, R.id.next_button);
    }

    /**
     * Pays on a confirmation with an American Express number and a three-digit CVV, which the app
     * lets through and the server refuses, then types the four-digit CVV on the same screen.
     */
    protected void refuseThePaymentAndMendTheCard(Activity confirmation) {
        changeCard(confirmation, "123");
        click(confirmation, R.id.button_confirm);
        waitUntil("the refusal", () -> dialogText().contains(app.getString(R.string.msg_invalid_cvv)));
        dialogButton(R.id.button_ok);
        changeCard(confirmation, "1234");
    }

    private void changeCard(Activity confirmation, String cvv) {
        click(confirmation, R.id.edit_credit_card);
        EditEnteredCardDetails card = next(EditEnteredCardDetails.class);
        enterCard(card, "378282246310005", "12", "30", cvv, "60601");
        click(card, R.id.confirm_button);
        returnResult(confirmation, card);
    }

    /** Whether the list shows rows yet. */
    protected static boolean hasRows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        return list != null && list.getChildCount() > 0;
    }

    protected void type(Activity activity, int id, String text) {
        EditText editText = activity.findViewById(id);
        editText.setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the dialog on top, if one is showing. */
    protected String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        return String.join("\n", visibleTexts(dialog.getWindow().getDecorView()));
    }

    /** Taps a button of the dialog on top. */
    protected static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request to the DRB API replacement, as the car wash's own systems make them; an error answer gives its body. */
    protected static JSONObject drb(String method, String path, String body) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.site_watch_api_environment) + path);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=pay-station");
        http.setRequestProperty("x-amz-date", "20240101T000000Z");
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected void dismissDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) dialog.dismiss();
        idle();
    }

    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    protected static String screenTexts(Activity activity) {
        return String.join("\n", visibleTexts(activity.getWindow().getDecorView()));
    }

    /** Writes a PNG of the activity's window under target/screens/. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Makes the API replacement answer every request under the path as given; counts the requests. */
    protected AtomicInteger answer(String path, int status, String body) throws Exception {
        java.lang.reflect.Field field = ApiReplacement.class.getDeclaredField("server");
        field.setAccessible(true);
        HttpServer http = (HttpServer) field.get(server);
        try {
            http.removeContext(path);
        } catch (IllegalArgumentException none) {
            // the first answer for the path
        }
        AtomicInteger asked = new AtomicInteger();
        http.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            asked.incrementAndGet();
        });
        return asked;
    }

    /** Whether the progress bar shown last is still up. */
    protected static boolean progressShown() {
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressHUD) last = dialog;
        }
        return last != null && last.isShowing();
    }

    /** The same user's other phone changed a record of the CUSTOMER dataset: the synchronized copy is newer. */
    protected void changedOnAnotherPhone(String key, String value) throws Exception {
        String copy = "synced/" + CognitoSyncClientManager.credentialsProvider.getIdentityId() + "/CUSTOMER";
        android.content.SharedPreferences store = app.getSharedPreferences("CognitoSyncStandIn", Context.MODE_PRIVATE);
        JSONObject records = new JSONObject(store.getString(copy, "{}"));
        records.put(key, new JSONObject().put("v", value).put("n", 9).put("m", false));
        store.edit().putString(copy, records.toString()).commit();
    }

    /** Opens the GIFT tab, picks the gift and goes on to the recipient screen. */
    protected RecipientDetail openRecipient(MenuScreen menu, String gift) {
        ((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabByTag("GIFT");
        idle();
        waitUntil("the gifts", () -> hasRows(menu, R.id.recycler_view_plans));
        pickRow(menu, R.id.recycler_view_plans, gift);
        click(menu, R.id.next_button);
        return next(RecipientDetail.class);
    }
}
