/*
 * Unit tests that pin down the helper rules the screens depend on, each with worked examples: date
 * and time formatting, URL and bar code encodings, masks, prices, e-mail checks, mapping server
 * errors to messages, user-pool error codes, device lists, plan parcels and the progress bar.
 * Inputs for the expiry and open-now checks are built from the current clock with utc and hhmm, so
 * the expected result holds on any day. shownFor turns a status and a body into a failed Retrofit
 * response and returns the dialog text it brings up. It closes the dialog each time, so the next
 * case reads only its own dialog.
 */
package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.zensarel.activity.MenuScreen;
import com.zensarel.cognito.AppHelper;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** The shared rules the jobs rest on: HelperMethods' dates, times, codes, masks and error handling, and the server errors. */
public class RulesTest extends AppTestBase {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The L makes the constant a long, so it adds directly to
     * currentTimeMillis().
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Formats in UTC with a literal T and Z and no milliseconds. For example, 0 gives
     * "1970-01-01T00:00:00Z". Locale.US keeps the digits ASCII.
     */
    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * 24-hour hours and minutes, e.g. 9:05 pm gives "21:05".
     */
    private static String hhmm(LocalTime time) {
        return time.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private String string(int id) {
        return app.getString(id);
    }

    @Test
    public void utcDatesAndPlanExpiry() {
        // The date part comes back as MM/dd/yyyy with or without fractional seconds. A string that
        // can't be parsed ("soon") comes back unchanged.
        assertEquals("01/15/2030", HelperMethods.getDateFromUtc("2030-01-15T12:00:00Z"));
        assertEquals("01/15/2030", HelperMethods.getDateFromUtc("2030-01-15T12:00:00.250Z"));
        assertEquals("soon", HelperMethods.getDateFromUtc("soon"));
        // This form has no trailing Z and still gives MM/dd/yyyy.
        assertEquals("01/15/2030", HelperMethods.getRequiredFormatHomeScreen("2030-01-15T00:00:00"));

        long now = System.currentTimeMillis();
        assertEquals(Constants.EXPIRY_DATE_IS_PASSED, HelperMethods.compareUTCDateFromCurrent(utc(now - DAY)));
        // utc() drops the milliseconds, and the current instant is expected to compare as equal.
        // An empty input gives an empty result.
        assertEquals(Constants.EXPIRY_DATE_IS_EQUAL, HelperMethods.compareUTCDateFromCurrent(utc(now)));
        assertEquals(Constants.EXPIRY_DATE_IS_VALID, HelperMethods.compareUTCDateFromCurrent(utc(now + DAY)));
        assertEquals("", HelperMethods.compareUTCDateFromCurrent(""));
    }

    @Test
    public void twelveHourTimesAndOpenNow() throws Exception {
        // Hour 0 becomes 12 AM, hour 12 stays PM, the leading zero of the hour is dropped, and a
        // seconds part is accepted.
        assertEquals("9:00 PM", HelperMethods.getTimeIn12HoursBy24("21:00"));
        assertEquals("12:00 AM", HelperMethods.getTimeIn12HoursBy24("00:00"));
        assertEquals("12:30 PM", HelperMethods.getTimeIn12HoursBy24("12:30"));
        assertEquals("7:05 AM", HelperMethods.getTimeIn12HoursBy24("07:05:00"));

        // The spans are built around the current time, so they wrap at midnight on their own. At
        // 00:30, for example, hourAgo is "23:30" and inAnHour is "01:30", so the first span
        // crosses midnight.
        LocalTime now = LocalTime.now();
        String hourAgo = hhmm(now.minusHours(1)), twoHoursAgo = hhmm(now.minusHours(2));
        String inAnHour = hhmm(now.plusHours(1)), inTwoHours = hhmm(now.plusHours(2));
        assertTrue(HelperMethods.isTimeBetweenTwoTime(hourAgo, inAnHour));
        assertFalse(HelperMethods.isTimeBetweenTwoTime(inAnHour, inTwoHours));
        assertFalse(HelperMethods.isTimeBetweenTwoTime(twoHoursAgo, hourAgo));
        // a span that goes on past midnight: open from an hour ago until two hours ago the next day
        assertTrue(HelperMethods.isTimeBetweenTwoTime(hourAgo, twoHoursAgo));
        // and one that closed an hour ago and opens again in an hour
        assertFalse(HelperMethods.isTimeBetweenTwoTime(inAnHour, hourAgo));
    }

    @Test
    public void codesForUrlsAndBarcodes() throws Exception {
        // A space becomes %20, a slash %2F and an apostrophe %27.
        assertEquals("ABC%20123%2FIL", HelperMethods.encodeCustomerCode("ABC 123/IL"));
        assertEquals("O%27Neil%20Lee", HelperMethods.encodeLastName("O'Neil Lee"));
        // "$C" is added to a bar code for display. The API form strips a "$C" or "$R" prefix, and
        // a vacuum wallet code is shown unchanged.
        assertEquals("$C100201", HelperMethods.changeToShowingBarCode("100201"));
        assertEquals("100201", HelperMethods.changeToApiBarCode("$C100201"));
        assertEquals("500301", HelperMethods.changeToApiBarCode("$R500301"));
        assertEquals("P7001", HelperMethods.showingVacuumWalletBarCode("P7001"));
    }

    @Test
    public void masksPricesAndEmails() {
        // Card numbers keep only their last four digits. Phone numbers are reduced to digits and
        // get dashes after the 3rd and 6th digit, so the five digits "31255" get just one dash.
        assertEquals("XXXX-XXXX-XXXX-1111", HelperMethods.maskNumber("4111111111111111"));
        assertEquals("312-555-0142", HelperMethods.maskPhoneNumber("3125550142"));
        assertEquals("312-555-0142", HelperMethods.maskPhoneNumber("(312) 555-0142"));
        assertEquals("312-55", HelperMethods.maskPhoneNumber("31255"));
        // Prices always show two decimals: "5" gives "5.00", and "19.990" loses its third place.
        assertEquals("5.00", HelperMethods.formatPrice("5"));
        assertEquals("12.50", HelperMethods.formatPrice("12.5"));
        assertEquals("19.99", HelperMethods.formatPrice("19.990"));

        assertTrue(HelperMethods.isEmailValid("ann.lee@example.com"));
        assertFalse(HelperMethods.isEmailValid("ann@"));
        assertFalse(HelperMethods.isEmailValid("ann lee@example.com"));
        // checkEmailManually returns true when the address is bad: a dot at the start, a dot just
        // before "@", or two dots in a row.
        assertFalse(HelperMethods.checkEmailManually("ann.lee@example.com"));
        assertTrue(HelperMethods.checkEmailManually(".ann@example.com"));
        assertTrue(HelperMethods.checkEmailManually("ann.@example.com"));
        assertTrue(HelperMethods.checkEmailManually("ann..lee@example.com"));
    }

    /** The dialog text that a failed response with this status and body brings up. */
    private String shownFor(Activity screen, int code, String body) {
        // Response.error builds a failed Retrofit response with this status and JSON body.
        Response<ResponseBody> response = Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body));
        HelperMethods.responseNotSuccessful(response, screen);
        // idle() lets the dialog show before its text is read.
        idle();
        String text = dialogText();
        dismissDialog();
        return text;
    }

    @Test
    public void failedResponsesShowTheServerMessageOrTheStatus() throws Exception {
        // A bare Activity is enough to host the error dialogs.
        Activity screen = Robolectric.setupActivity(Activity.class);
        // A known server message inside a longer text is replaced by its user message; an unknown
        // one ("Plate state is required") is shown as sent.
        assertTrue(shownFor(screen, 400, "{\"message\":\"Sale failed: Card declined\"}").contains(string(R.string.msg_declined_card)));
        // the gateway's "Message"
        assertTrue(shownFor(screen, 400, "{\"Message\":\"Invalid CVV\"}").contains(string(R.string.msg_invalid_cvv)));
        // A 409 saying the customer code is in use maps to the plate-belongs-to-another-customer
        // message.
        assertTrue(shownFor(screen, 409, "{\"message\":\"CustomerCode ABC123-IL is already in use\"}")
                .contains(string(R.string.license_plate_belongs_to_another_customers)));
        assertTrue(shownFor(screen, 400, "{\"message\":\"Plate state is required\"}").contains("Plate state is required"));
        // With no usable message (empty body, "{}" or text that isn't JSON), the status picks the
        // text: 404, 500 and 401 each have their own. An empty message with 418 falls back to the
        // generic error.
        assertTrue(shownFor(screen, 404, "").contains(string(R.string.message_dialog_page_not_found)));
        assertTrue(shownFor(screen, 500, "{}").contains(string(R.string.message_dialog_internal_server_error)));
        assertTrue(shownFor(screen, 401, "not json").contains(string(R.string.message_dialog_un_authorised_access)));
        assertTrue(shownFor(screen, 418, "{\"message\":\"\"}").contains(string(R.string.message_dialog_some_error_occurred)));

        Response<ResponseBody> response = Response.error(400, ResponseBody.create(MediaType.parse("application/json"), "{\"Message\":\"Empty sale\"}"));
        // The body used "Message", yet the returned object holds it under "message".
        assertEquals("Empty sale", HelperMethods.getResponseObject(response, app).getString("message"));
        // the error body can be read again
        assertEquals("Empty sale", HelperMethods.getResponseObject(response, app).getString("message"));
    }

    @Test
    public void serverErrorsBecomeMessages() {
        // Each pair is a server error text resource and the user message resource it must turn
        // into. Both declined-card variants map to the same message.
        int[][] pairs = {
                {R.string.error_another_sw_sale, R.string.msg_another_sw_sale},
                {R.string.error_invalid_card, R.string.msg_invalid_card},
                {R.string.error_declined_card, R.string.msg_declined_card},
                {R.string.error_declined_card2, R.string.msg_declined_card},
                {R.string.error_expired_card, R.string.msg_expired_card},
                {R.string.error_invalid_cvv, R.string.msg_invalid_cvv},
                {R.string.error_another_sale, R.string.msg_another_sale},
                {R.string.error_sale_in_terminal, R.string.msg_sale_in_terminal},
                {R.string.error_prepaid_code_used, R.string.msg_prepaid_code_used},
                {R.string.error_duplicate_sale, R.string.msg_duplicate_sale},
                {R.string.error_empty_sale, R.string.msg_empty_sale},
                {R.string.error_invalid_sale_id, R.string.msg_invalid_sale_id},
                {R.string.error_no_auto_recharge, R.string.msg_no_auto_recharge},
                {R.string.error_no_data_found, R.string.msg_no_data_found},
                {R.string.error_no_customer_found, R.string.msg_no_customer_found},
                {R.string.security_token_expired_error, R.string.session_expire},
                {R.string.customer_unusable, R.string.customer_not_found}};
        for (int[] pair : pairs) {
            // Most errors are wrapped as "Error 17: <text>." so that matching must find them
            // inside a longer message. The token-expired error is passed bare.
            String message = pair[0] == R.string.security_token_expired_error ? string(pair[0]) : "Error 17: " + string(pair[0]) + ".";
            assertEquals(message, string(pair[1]), DialogConstant.formatMessageFromServer(app, message));
        }
        // The invalid-token error still maps to session_expire after being upper-cased, so
        // matching ignores case.
        assertEquals(string(R.string.session_expire),
                DialogConstant.formatMessageFromServer(app, string(R.string.security_token_invalid_error).toUpperCase()));
        assertEquals(string(R.string.signature_exception_message), DialogConstant.formatMessageFromServer(app,
                "The request signature we calculated does not match the signature you provided. Check your key."));
        // Text that matches no known error comes back unchanged.
        assertEquals("Zip code is required", DialogConstant.formatMessageFromServer(app, "Zip code is required"));
    }

    @Test
    public void userPoolErrorCodesOfOtherMessages() {
        assertEquals(" UserNotFoundException", AppHelper.getErrorCode(new Exception(
                "User does not exist. (Service: Pool; Status Code: 400; Error Code: UserNotFoundException; Request ID: 1)")));
        assertEquals("Internal Error", AppHelper.getErrorCode(new Exception("Unable to reach the pool (timeout)")));
        assertEquals("Internal Error", AppHelper.getErrorCode(new Exception("Bad request (a; b; c)")));
    }

    @Test
    public void trustedDeviceRowsLeaveOutThisDevice() throws Exception {
        // CognitoDevice's (key, name, date) constructor is reached by reflection, since it is not
        // accessible from here.
        Constructor<CognitoDevice> device = CognitoDevice.class.getDeclaredConstructor(String.class, String.class, Date.class);
        device.setAccessible(true);
        CognitoDevice phone = device.newInstance("k1", "Phone", new Date());
        CognitoDevice tablet = device.newInstance("k2", "Tablet", new Date());
        AppHelper.setThisDevice(phone);
        AppHelper.setDevicesForDisplay(Arrays.asList(phone, tablet));
        // Of the two devices given, the one set as this device is left out: the count is 1, index
        // 0 is the tablet, and an index past the end gives null instead of throwing.
        assertEquals(1, AppHelper.getDevicesCount());
        assertSame(tablet, AppHelper.getDeviceDetail(0));
        assertNull(AppHelper.getDeviceDetail(1));
    }

    @Test
    public void serverErrorDialogsCloseOrGoToMenu() {
        Activity payment = Robolectric.setupActivity(Activity.class);
        // An expired-card error behind "Sale failed: " shows the expired-card message.
        DialogConstant.showMessageFromServer(payment, "Sale failed: " + string(R.string.error_expired_card));
        idle();
        assertTrue(dialogText().contains(string(R.string.msg_expired_card)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle();
        // Pressing OK on that dialog stores CC_FAILED as "true" and finishes the screen.
        assertEquals("true", DRBPreference.getInstance(app).getValue(PreferenceKeys.CC_FAILED));
        assertTrue(payment.isFinishing());

        Activity other = Robolectric.setupActivity(Activity.class);
        // The another-sale error instead closes the dialog and starts MenuScreen with
        // FLAG_ACTIVITY_CLEAR_TOP, leaving the screen running.
        DialogConstant.showMessageFromServer(other, string(R.string.error_another_sale) + " for customer 100201");
        idle();
        assertTrue(dialogText().contains(string(R.string.msg_another_sale)));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.button_ok)).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent menu = shadowOf(other).getNextStartedActivity();
        assertEquals(MenuScreen.class.getName(), menu.getComponent().getClassName());
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(other.isFinishing());
    }

    @Test
    public void planTypeGoesWithThePlanToTheNextScreen() {
        // The constructor is positional: "29.99" is the amount, true the selected flag, and the
        // last argument the plan type.
        PlanModel plan = new PlanModel("Deluxe Pass", "2002", "Deluxe Monthly Pass", "Unlimited", "", "29.99", "", true, "", "Pass Plan");
        Parcel parcel = Parcel.obtain();
        plan.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start; without it, reading would
        // begin at the end of the written data.
        parcel.setDataPosition(0);
        PlanModel received = PlanModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Pass Plan", received.getPlanType());
        assertEquals("29.99", received.getAmount());
        assertTrue(received.isSelected());
    }

    @Test
    public void oneHideClosesAProgressBarShownTwice() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        // Shown twice, hidden once: every dialog shown during the test must end up hidden, so the
        // second show must not leave an extra dialog open.
        CustomProgressBar.showProgressBar(screen, false);
        CustomProgressBar.showProgressBar(screen, false);
        CustomProgressBar.hideProgressBar();
        idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
