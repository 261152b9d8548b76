package com.zensarel.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.webservice.GenerateCodeService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;
import okio.BufferedSource;
import retrofit2.Response;

/**
 * Static helpers shared by the screens: server responses and errors, input checks, display
 * formats, codes and barcodes, and a few view utilities.
 */
public class HelperMethods {

    /**
     * Date-time form of the server's dates, e.g. "2021-06-15T14:30:00". Anything after the
     * seconds (fraction, "Z") is ignored.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String SHOWING_DATE_FORMAT = "MM/dd/yyyy";
    private static final String TIME_24_FORMAT = "HH:mm";
    /**
     * Marker in front of a customer code in its barcode. changeToApiBarCode removes it again.
     */
    private static final String CUSTOMER_BAR_CODE_PREFIX = "$C";

    /**
     * Text of a successful response body. The body can be read once only.
     */
    public static String responseYesSuccessful(Response<ResponseBody> response) {
        try {
            return response.body().string();
        } catch (IOException e) {
            Log.e(Constants.TAG, e.toString());
            return Constants.BLANK_STRING;
        }
    }

    /**
     * Text of the error body. Retrofit keeps an error body in memory, and this reads a copy of it,
     * so later calls on the same response get the same text.
     */
    public static String responseErrorString(Response<ResponseBody> response) {
        try {
            BufferedSource source = response.errorBody().source();
            source.request(Long.MAX_VALUE);
            return source.getBuffer().clone().readUtf8();
        } catch (IOException e) {
            Log.e(Constants.TAG, e.toString());
            return Constants.BLANK_STRING;
        }
    }

    /**
     * The error body as JSON text that always has a "message": the server's "message", else its
     * "Message", else "". A body that is not a JSON object gives {"message":""}.
     */
    public static String responseNoSuccessfulMessage(Response<ResponseBody> response) throws JSONException {
        return errorObject(response).toString();
    }

    /**
     * The error body as a JSON object with "message" filled as in responseNoSuccessfulMessage.
     */
    public static JSONObject getResponseObject(Response<ResponseBody> response, Context context) throws JSONException {
        return errorObject(response);
    }

    /**
     * Shows the error of a failed response. See the overload taking the status code.
     */
    public static void responseNotSuccessful(Response<ResponseBody> response, Context context) {
        responseNotSuccessful(response.code(), parseErrorBody(response), context);
    }

    /**
     * Shows the error of a failed response whose body was already read: a customer code (plate)
     * already in use gets its own dialog, any other server message goes to
     * DialogConstant.showMessageFromServer (which also handles expired sessions), and without a
     * message the dialog follows the status code.
     */
    public static void responseNotSuccessful(int code, JSONObject body, Context context) {
        String message = messageOf(body);
        if (message.contains("CustomerCode") && message.contains("is already in use")) {
            DialogConstant.showErrorMessageHTTP(context, HTTPKeys.HTTP_PLATE_ALREADY_IN_USE);
        } else if (message.length() > 0) {
            DialogConstant.showMessageFromServer(context, message);
        } else {
            DialogConstant.showErrorMessageHTTP(context, httpKeyFor(code));
        }
    }

    private static HTTPKeys httpKeyFor(int code) {
        switch (code) {
            case 401:
                return HTTPKeys.HTTP_UN_AUTHORISED_ACCESS;
            case 403:
                return HTTPKeys.HTTP_FORBIDDEN;
            case 404:
                return HTTPKeys.HTTP_PAGE_NOT_FOUND;
            case 405:
                return HTTPKeys.HTTP_RESOURCE_NOT_ALLOWED;
            case 408:
                return HTTPKeys.HTTP_REQUEST_TIME_OUT;
            case 500:
                return HTTPKeys.HTTP_INTERNAL_SERVER_ERROR;
            case 504:
                return HTTPKeys.HTTP_GATE_WAY_TIME_OUT;
            case 598:
                return HTTPKeys.HTTP_NETWORK_READ_TIME_OUT;
            case 599:
                return HTTPKeys.HTTP_NETWORK_CONNECT_TIME_OUT;
            default:
                return HTTPKeys.HTTP_SOME_OTHER_ERROR;
        }
    }

    private static JSONObject parseErrorBody(Response<ResponseBody> response) {
        try {
            return new JSONObject(responseErrorString(response));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject errorObject(Response<ResponseBody> response) throws JSONException {
        JSONObject object = parseErrorBody(response);
        return object.put("message", messageOf(object));
    }

    /**
     * The server sends its error text as "message" or, from the gateway, as "Message".
     */
    private static String messageOf(JSONObject object) {
        return object.optString("message", object.optString("Message"));
    }

    /**
     * True when the address has a dot at the start or end of its local part or two dots in a row,
     * which the platform e-mail pattern lets through.
     */
    public static boolean checkEmailManually(String email) {
        return email.startsWith(".") || email.contains(".@") || email.contains("..");
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Card number shown with only its last four digits, e.g. "XXXX-XXXX-XXXX-1111".
     */
    public static String maskNumber(String cardNumber) {
        if (cardNumber.length() < 4) {
            return cardNumber;
        }
        return "XXXX-XXXX-XXXX-" + cardNumber.substring(cardNumber.length() - 4);
    }

    /**
     * Phone number in the form typed on the sign-up and my-info screens, e.g. "555-123-4567".
     */
    public static String maskPhoneNumber(String phoneNumber) {
        String digits = phoneNumber.replaceAll("[^\\d]", "");
        if (digits.length() >= 6) {
            return digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
        } else if (digits.length() >= 3) {
            return digits.substring(0, 3) + "-" + digits.substring(3);
        }
        return digits;
    }

    /**
     * Amount with two decimals, e.g. "5" gives "5.00". The amount must be numeric.
     */
    public static String formatPrice(String amount) {
        return String.format(Locale.US, "%.2f", Double.parseDouble(amount));
    }

    /**
     * Server date-time in UTC shown as the local date "MM/dd/yyyy". An unreadable value is
     * returned unchanged.
     */
    public static String getDateFromUtc(String utcDate) {
        return showingDate(utcDate, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Club plan expiry shown on the home screen as "MM/dd/yyyy", read as local time. An
     * unreadable value is returned unchanged.
     */
    public static String getRequiredFormatHomeScreen(String date) {
        return showingDate(date, TimeZone.getDefault());
    }

    private static String showingDate(String date, TimeZone zone) {
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            serverFormat.setTimeZone(zone);
            return new SimpleDateFormat(SHOWING_DATE_FORMAT, Locale.US).format(serverFormat.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Compares the local day of a UTC expiry date with today: Constants.EXPIRY_DATE_IS_PASSED,
     * EXPIRY_DATE_IS_EQUAL or EXPIRY_DATE_IS_VALID, or "" when the date cannot be read.
     */
    public static String compareUTCDateFromCurrent(String utcDate) {
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            int result = dayFormat.format(serverFormat.parse(utcDate)).compareTo(dayFormat.format(new Date()));
            if (result < 0) {
                return Constants.EXPIRY_DATE_IS_PASSED;
            } else if (result == 0) {
                return Constants.EXPIRY_DATE_IS_EQUAL;
            }
            return Constants.EXPIRY_DATE_IS_VALID;
        } catch (ParseException e) {
            return Constants.BLANK_STRING;
        }
    }

    /**
     * 24-hour time "HH:mm" (seconds ignored) as 12-hour time, e.g. "21:00" gives "9:00 PM".
     */
    public static String getTimeIn12HoursBy24(String time24) throws ParseException {
        Date time = new SimpleDateFormat(TIME_24_FORMAT, Locale.US).parse(time24);
        return new SimpleDateFormat("h:mm a", Locale.US).format(time);
    }

    /**
     * True when the device's current time is from the start time up to, not including, the end
     * time (both "HH:mm"). An end time before the start time closes after midnight.
     */
    public static boolean isTimeBetweenTwoTime(String startTime, String endTime) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(TIME_24_FORMAT, Locale.US);
        Date start = format.parse(startTime);
        Date end = format.parse(endTime);
        Date now = format.parse(format.format(new Date()));
        if (start.before(end)) {
            return !now.before(start) && now.before(end);
        }
        return !now.before(start) || now.before(end);
    }

    /**
     * Customer or prepaid code encoded as one URL path segment (UTF-8, space as %20, "/" as %2F).
     * Callers encode the result once more for the URL they sign.
     */
    public static String encodeCustomerCode(String customerCode) throws UnsupportedEncodingException {
        return encodePathSegment(customerCode);
    }

    /**
     * Last name encoded as one URL path segment, as encodeCustomerCode.
     */
    public static String encodeLastName(String lastName) throws UnsupportedEncodingException {
        return encodePathSegment(lastName);
    }

    private static String encodePathSegment(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Code to put in the customer's barcode: the customer code behind the "$C" marker.
     */
    public static String changeToShowingBarCode(String customerCode) {
        return CUSTOMER_BAR_CODE_PREFIX + customerCode;
    }

    /**
     * Code the API knows for a barcode starting with "$R" or "$C": the barcode without its
     * two-character marker. Callers check the marker first.
     */
    public static String changeToApiBarCode(String barCode) {
        return barCode.substring(CUSTOMER_BAR_CODE_PREFIX.length());
    }

    /**
     * Code to put in a wallet or vacuum barcode: the prepaid code as it is.
     */
    public static String showingVacuumWalletBarCode(String prepaidCode) {
        return prepaidCode;
    }

    /**
     * True for a customer code that is a licence plate in the form "NUMBER-ST" (plate
     * recognition), which has no barcode to show.
     */
    public static boolean isLicensePlateOrFastPass(String customerCode) {
        return LicensePlateModel.shared().isEncodedPlateValid(customerCode);
    }

    /**
     * Removes every record of the local CUSTOMER_PLAN dataset. The removals reach the cloud with
     * the dataset's next synchronisation.
     */
    public static void removePlanFromDataSet() {
        Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
        List<Record> records = dataset.getAllRecords();
        for (int i = 0; i < records.size(); i++) {
            dataset.remove(records.get(i).getKey());
        }
    }

    /**
     * True while GenerateCodeService is running.
     */
    public static boolean isGenerateCodeServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GenerateCodeService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Screen height in pixels.
     */
    public static int calculateHeightOfScreen(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void closeKeyBoard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * links[i] is paired with clickableSpans[i]. Each span covers the first occurrence of its link
     * text, which must be in the view's text.
     */
    public static void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            int startIndexOfLink = textView.getText().toString().indexOf(links[i]);
            spannableString.setSpan(clickableSpans[i], startIndexOfLink, startIndexOfLink + links[i].length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, ClickableSpans never receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Upper-cases the first letter only, e.g. "monday" gives "Monday".
     */
    public static String makeFirstLetterUpperCase(String text) {
        if (text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
