/*
 * Keeps the app's Cognito user pool state in static fields and builds the rows that profile,
 * first-login and device screens read by index. init loads the pool settings from resources, fills
 * the attribute tables, creates the pool once and creates the shared lists and flags; most other
 * methods assume it has run. setUserDetails turns the user's attributes into ordered display rows
 * and verification flags. setUserAttributeForDisplayFirstLogIn and
 * setUserAttributeForFirstTimeLogin build first-login rows and record the edits to send back.
 * setThisDevice and setDevicesForDisplay split the device list into this device's trust flag and
 * rows for the other devices.
 */
package com.zensarel.cognito;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.AttributeType;
import com.zensarel.DRBApplication;
import com.zensarel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A collection of methods to support interaction with Amazon Cognito User Pool.
 */
public class AppHelper {
    /**
     * Used only as a marker that init has already completed once.
     */
    private static AppHelper appHelper;

    /**
     * Runs in parallel with trustedDevices: entry i is the device behind display row i.
     */
    private static List<CognitoDevice> deviceDetails;
    private static CognitoDevice newDevice;
    private static CognitoDevice thisDevice;

    private static CognitoUserAttributes attributesChanged;

    private static boolean thisDeviceTrustState;
    private static Map<String, String> firstTimeLogInUserAttributes;
    private static List<String> firstTimeLogInRequiredAttributes;
    private static Map<String, String> firstTimeLogInUpDatedAttributes;
    private static CognitoUserSession currSession;
    private static CognitoUserDetails userDetails;
    private static CognitoUserPool userPool;
    private static String user;
    private static String userPoolId;
    private static String clientId;
    private static String clientSecret;
    private static Regions cognitoRegion;
    private static Map<String, String> signUpFieldsC2O; // drive the sign up screen
    /**
     * Reverse of signUpFieldsC2O, from attribute name to friendly name; the two maps must hold the
     * same pairs.
     */
    private static Map<String, String> signUpFieldsO2C;
    private static List<String> attributeDisplaySeq; // the order in which the attributes should be shown to the user
    private static boolean phoneVerified;
    private static boolean emailVerified;
    private static boolean phoneAvailable;
    private static boolean emailAvailable;
    private static String firstTimeLoginNewPassword;
    private static List<AttributeType> attributesToDelete;
    private static List<ItemToDisplay> currDisplayedItems;
    private static List<ItemToDisplay> firstTimeLogInDetails;
    private static List<ItemToDisplay> trustedDevices;
    /**
     * Each count equals the size of its list after a rebuild, and screens read the count to know
     * how many rows to ask for.
     */
    private static int firstTimeLogInItemsCount;
    private static int itemCount;
    private static int trustedDevicesCount;
    // Attributes currently set for the user
    private static Set<String> currUserAttributes;

    /**
     * Initializes the Cognito User Pool.
     *
     * @param appContext application context
     */
    public static void init(Context appContext) {
        // Resources are read again on every call, even when the pool already exists.
        userPoolId = appContext.getResources().getString(R.string.aws_user_pool_id);
        clientId = appContext.getResources().getString(R.string.aws_client_id);
        clientSecret = appContext.getResources().getString(R.string.aws_client_secret);
        // Other region strings are turned into enum names, e.g. "eu-west-1" becomes "EU_WEST_1"; a
        // string with no matching constant makes Regions.valueOf throw IllegalArgumentException.
        if (appContext.getResources().getString(R.string.aws_region).equals("us-east-1"))
            cognitoRegion = Regions.US_EAST_1;
        else
            cognitoRegion = Regions.valueOf(appContext.getResources().getString(R.string.aws_region).toUpperCase(Locale.US).replace('-', '_'));
        // Runs before the early return, so the attribute tables are rebuilt on every init.
        setData();
        // On a repeat init, the lists and flags below are kept rather than reset.
        if (appHelper != null && userPool != null) {
            return;
        }
        if (appHelper == null) {
            appHelper = new AppHelper();
        }
        // Creates the pool from the values read above.
        getPool();
        phoneVerified = false;
        phoneAvailable = false;
        emailVerified = false;
        emailAvailable = false;
        // These collections must exist before refreshWithSync, clearCurrUserAttributes or
        // setUserAttributeForFirstTimeLogin runs.
        currUserAttributes = new HashSet<>();
        currDisplayedItems = new ArrayList<>();
        trustedDevices = new ArrayList<>();
        firstTimeLogInDetails = new ArrayList<>();
        firstTimeLogInUpDatedAttributes = new HashMap<>();
        newDevice = null;
        thisDevice = null;
        thisDeviceTrustState = false;
    }

    /**
     * Get the current user pool.
     *
     * @return Cognito user pool.
     */
    public static CognitoUserPool getPool() {
        // Created once and then reused; it passes whatever ids are stored, so init has to run
        // first.
        if (userPool == null) {
            userPool = new CognitoUserPool(DRBApplication.getContext(), userPoolId, clientId, clientSecret, cognitoRegion);
        }
        return userPool;
    }

    /**
     * Get a map of friendly names to attributes, used to drive the signup screen.
     *
     * @return map of friendly names to attribute names
     */
    public static Map<String, String> getSignUpFieldsC2O() {
        return signUpFieldsC2O;
    }

    public static Map<String, String> getSignUpFieldsO2C() {
        return signUpFieldsO2C;
    }

    public static List<String> getAttributeDisplaySeq() {
        return attributeDisplaySeq;
    }

    public static void setCurrSession(CognitoUserSession session) {
        currSession = session;
    }

    public static CognitoUserSession getCurrSession() {
        return currSession;
    }

    public static void setUserDetails(CognitoUserDetails details) {
        userDetails = details;
        // refreshWithSync reads details right away, so details must not be null, and
        // currUserAttributes must already exist.
        refreshWithSync(); // Also, update all display items to be shown to the user
    }

    public static CognitoUserDetails getUserDetails() {
        return userDetails;
    }

    public static String getCurrUser() {
        return user;
    }

    public static void setUser(String newUser) {
        user = newUser;
    }

    public static boolean isPhoneVerified() {
        return phoneVerified;
    }

    public static boolean isEmailVerified() {
        return emailVerified;
    }

    public static boolean isPhoneAvailable() {
        return phoneAvailable;
    }

    public static boolean isEmailAvailable() {
        return emailAvailable;
    }

    public static void setPhoneVerified(boolean verified) {
        phoneVerified = verified;
    }

    public static void setEmailVerified(boolean verified) {
        emailVerified = verified;
    }

    public static void setPhoneAvailable(boolean available) {
        phoneAvailable = available;
    }

    public static void setEmailAvailable(boolean available) {
        emailAvailable = available;
    }

    public static void clearCurrUserAttributes() {
        currUserAttributes.clear();
    }

    public static void addCurrUserattribute(String attr) {
        currUserAttributes.add(attr);
    }

    /**
     * Returns the display-order attributes the user doesn't have yet, in display order; e.g. a
     * user with given_name and email gets middle_name, family_name, nickname, phone_number.
     */
    public static List<String> getNewAvailableOptions() {
        List<String> available = new ArrayList<String>();
        for (String attr : attributeDisplaySeq) {
            if (!currUserAttributes.contains(attr))
                available.add(attr);
        }
        return available;
    }

    public static String formatException(Exception exception) {
        String formattedException = "Internal Error";
        Log.e("App Error", exception.toString());
        String message = exception.getMessage();

        if (message != null && message.length() > 0) {
            // Keeps the text before the first "(", trailing space included; e.g. "Bad password
            // (Service: X)" gives "Bad password ", and a message that starts with "(" gives an
            // empty string.
            formattedException = message.split("\\(")[0];
            if (message != null && message.length() > 0)
                formattedException = formattedException;

        } else {
            formattedException = "Internal Error";
        }
        return formattedException;

    }

    public static String getErrorCode(Exception exception) {
        // Expects a message shaped like "text (a; b; Error Code: X; ...)" and returns what follows
        // ":" in the third ';'-separated field after the first "(", keeping its leading space. A
        // message without "(" is returned whole; one without such a field gives "Internal Error".
        String formattedException = "Internal Error";
        Log.e("App Error", exception.toString());
        String message = exception.getMessage();

        if (message != null && message.length() > 0) {
            if (message.contains("(")) {
                // With limit -1, details is the text between the first "(" and the next "(", or to
                // the end of the message.
                String details = message.split("\\(", -1)[1];
                String[] errorTokens = details.split(";");
                if (errorTokens != null && errorTokens.length > 2 && errorTokens[2].contains(":")) {
                    // e.g. "Denied (Service: A; Status Code: 400; Error Code: NotAuthorized;
                    // Request ID: r)" gives tokens[2] " Error Code: NotAuthorized" and so "
                    // NotAuthorized"; only the text between the first and second ":" is kept.
                    formattedException = errorTokens[2].split(":", -1)[1];
                }
            } else {
                formattedException = message;
            }
            if (message != null && message.length() > 0)
                formattedException = formattedException;

        } else {
            formattedException = "Internal Error";
        }
        return formattedException;

    }

    public static int getItemCount() {
        return itemCount;
    }

    public static int getDevicesCount() {
        return trustedDevicesCount;
    }

    public static int getFirstTimeLogInItemsCount() {
        return firstTimeLogInItemsCount;
    }

    /**
     * index must be below getItemCount(); any other value makes the list throw
     * IndexOutOfBoundsException.
     */
    public static ItemToDisplay getItemForDisplay(int index) {
        return currDisplayedItems.get(index);
    }

    public static ItemToDisplay getDeviceForDisplay(int index) {
        // An index past the end returns a blank row instead of throwing, so callers may ask for
        // more rows than getDevicesCount().
        if (index >= trustedDevices.size())
            return new ItemToDisplay(" ", " ", " ", Color.BLACK, Color.DKGRAY, Color.parseColor("#37A51C"), 0, null);
        else
            return trustedDevices.get(index);
    }

    public static ItemToDisplay getUserAttributeForFirstLogInCheck(int index) {
        // index must be below getFirstTimeLogInItemsCount(), or the list throws.
        return firstTimeLogInDetails.get(index);
    }

    /**
     * Sets the user attributes and required attributes for the first time log in
     * and refreshes the items to display.
     */
    public static void setUserAttributeForDisplayFirstLogIn(Map<String, String> userAttributes, List<String> requiredAttributes) {
        // Both arguments are stored by reference, and later edits write into userAttributes.
        firstTimeLogInUserAttributes = userAttributes;
        firstTimeLogInRequiredAttributes = requiredAttributes;
        // Drops edits recorded for any earlier first-login prompt.
        firstTimeLogInUpDatedAttributes = new HashMap<String, String>();
        refreshDisplayItemsForFirstTimeLogin();
    }

    public static void setUserAttributeForFirstTimeLogin(String attributeName, String attributeValue) {
        // Writes the edit to both maps: the full one drives the display, the updated one holds
        // what is sent back. The updated map must already exist, created by init or
        // setUserAttributeForDisplayFirstLogIn.
        if (firstTimeLogInUserAttributes == null)
            firstTimeLogInUserAttributes = new HashMap<String, String>();
        firstTimeLogInUserAttributes.put(attributeName, attributeValue);
        firstTimeLogInUpDatedAttributes.put(attributeName, attributeValue);
        refreshDisplayItemsForFirstTimeLogin();

    }

    public static Map<String, String> getUserAttributesForFirstTimeLogin() {
        // Holds only the attributes edited through setUserAttributeForFirstTimeLogin, not the full
        // set.
        return firstTimeLogInUpDatedAttributes;
    }

    public static void setPasswordForFirstTimeLogin(String passwordFirstTimeLogin) {
        firstTimeLoginNewPassword = passwordFirstTimeLogin;
    }

    public static String getPasswordForFirstTimeLogin() {
        return firstTimeLoginNewPassword;
    }

    private static void refreshDisplayItemsForFirstTimeLogin() {
        // Rows are rebuilt from scratch, in two passes: first the attributes the user has, then
        // the required attributes still missing.
        firstTimeLogInItemsCount = 0;
        ItemToDisplay itemToDisplay;
        firstTimeLogInDetails = new ArrayList<ItemToDisplay>();

        // Row order follows the iteration order of the given map; the two verification flags are
        // left out of the rows.
        for (Map.Entry<String, String> entry : firstTimeLogInUserAttributes.entrySet()) {
            if (!"phone_number_verified".equals(entry.getKey()) && !"email_verified".equals(entry.getKey())) {
                String attributeKey = entry.getKey();
                if (firstTimeLogInRequiredAttributes != null && firstTimeLogInRequiredAttributes.contains(entry.getKey())) {
                    String requiredTag = "Required";
                    itemToDisplay = new ItemToDisplay(attributeKey, entry.getValue(), requiredTag, Color.BLACK, Color.DKGRAY, Color.parseColor("#329AD6"), 0, null);
                    firstTimeLogInDetails.add(itemToDisplay);
                    if (firstTimeLogInRequiredAttributes.size() > 0) {
                    }
                    firstTimeLogInItemsCount++;
                } else {
                    String requiredTag = "";
                    itemToDisplay = new ItemToDisplay(attributeKey, entry.getValue(), requiredTag, Color.BLACK, Color.DKGRAY, Color.parseColor("#329AD6"), 0, null);
                    firstTimeLogInDetails.add(itemToDisplay);
                    firstTimeLogInItemsCount++;
                }
            }
        }
        // The required list must not be null here. e.g. attributes {email=a, email_verified=true}
        // with required [email, name] give "email" (Required) and "name" with an empty value
        // (Required), so the count is 2.
        for (String reqKey : firstTimeLogInRequiredAttributes) {
            if (!firstTimeLogInUserAttributes.containsKey(reqKey)) {
                String requiredTag = "Required";
                itemToDisplay = new ItemToDisplay(reqKey, "", requiredTag, Color.BLACK, Color.DKGRAY, Color.parseColor("#329AD6"), 0, null);
                firstTimeLogInDetails.add(itemToDisplay);
                firstTimeLogInItemsCount++;
            }
        }
    }

    public static void newDevice(CognitoDevice lastDevice) {
        // Stored as given; only getNewDevice reads it back.
        newDevice = lastDevice;
    }

    public static void setDevicesForDisplay(List<CognitoDevice> devices) {
        // setThisDevice must be called first. The matching device is left out of the rows and only
        // sets thisDeviceTrustState. deviceDetails keeps the other devices, one for each row.
        trustedDevicesCount = 0;
        thisDeviceTrustState = false;
        deviceDetails = new ArrayList<CognitoDevice>(); // Store the devices for further actions
        ItemToDisplay itemToDisplay;
        trustedDevices = new ArrayList<ItemToDisplay>();
        for (CognitoDevice device : devices) {
            // Devices are matched by device key, so two different CognitoDevice objects for the
            // same key count as this device.
            if (thisDevice != null && thisDevice.getDeviceKey().equals(device.getDeviceKey()))
                thisDeviceTrustState = true;
            else {
                String deviceName = device.getDeviceName();
                // Date.toString, so the third column shows the default date format.
                String createDate = device.getCreateDate().toString();
                itemToDisplay = new ItemToDisplay("", deviceName, createDate, Color.BLACK, Color.DKGRAY, Color.parseColor("#329AD6"), 0, null);
                itemToDisplay.setDataDrawable("checked");
                trustedDevices.add(itemToDisplay);
                deviceDetails.add(device);
                trustedDevicesCount++;
            }
        }
    }

    public static CognitoDevice getDeviceDetail(int index) {
        // An index at or past the count returns null; a negative index makes the list throw.
        if (index < trustedDevicesCount)
            return deviceDetails.get(index);
        else
            return null;
    }

    public static CognitoDevice getNewDevice() {
        return newDevice;
    }

    public static CognitoDevice getThisDevice() {
        return thisDevice;
    }

    public static void setThisDevice(CognitoDevice device) {
        // Must be set before setDevicesForDisplay to keep this device out of the rows.
        thisDevice = device;
    }

    public static boolean getThisDeviceTrustState() {
        return thisDeviceTrustState;
    }

    private static void setData() {
        // Order in which attributes are displayed
        attributeDisplaySeq = new ArrayList<String>();
        // Only these six attributes can become profile rows; the two verification flags are never
        // shown as rows.
        attributeDisplaySeq.add("given_name");
        attributeDisplaySeq.add("middle_name");
        attributeDisplaySeq.add("family_name");
        attributeDisplaySeq.add("nickname");
        attributeDisplaySeq.add("phone_number");
        attributeDisplaySeq.add("email");

        // Friendly names to attribute names for sign up, and the reverse mapping
        signUpFieldsC2O = new HashMap<String, String>();
        // Eight entries: the six shown attributes plus both verification flags.
        signUpFieldsC2O.put("Given name", "given_name");
        signUpFieldsC2O.put("Family name", "family_name");
        signUpFieldsC2O.put("Nick name", "nickname");
        signUpFieldsC2O.put("Phone number", "phone_number");
        signUpFieldsC2O.put("Phone number verified", "phone_number_verified");
        signUpFieldsC2O.put("Email verified", "email_verified");
        signUpFieldsC2O.put("Email", "email");
        signUpFieldsC2O.put("Middle name", "middle_name");

        signUpFieldsO2C = new HashMap<String, String>();
        signUpFieldsO2C.put("given_name", "Given name");
        signUpFieldsO2C.put("family_name", "Family name");
        signUpFieldsO2C.put("nickname", "Nick name");
        signUpFieldsO2C.put("phone_number", "Phone number");
        signUpFieldsO2C.put("phone_number_verified", "Phone number verified");
        signUpFieldsO2C.put("email_verified", "Email verified");
        signUpFieldsO2C.put("email", "Email");
        signUpFieldsO2C.put("middle_name", "Middle name");
    }

    /*
     * Refresh the current attributes with the user choice and update the display attributes
     */
    private static void refreshWithSync() {
        // Parallel lists, so a value is found later as
        // attributeValues.get(attributeNames.indexOf(name)).
        List<String> attributeNames = new ArrayList<String>();
        List<String> attributeValues = new ArrayList<String>();
        // Reset first, so a flag or attribute removed since the last sync is cleared.
        emailVerified = false;
        phoneVerified = false;
        emailAvailable = false;
        phoneAvailable = false;
        ItemToDisplay itemToDisplay;
        currDisplayedItems = new ArrayList<ItemToDisplay>();
        // Refilled below with only the attributes that become rows, which is what
        // getNewAvailableOptions checks against.
        currUserAttributes.clear();
        itemCount = 0;

        for (Map.Entry<String, String> entry : userDetails.getAttributes().getAttributes().entrySet()) {
            String attributeKey = entry.getKey();
            attributeNames.add(attributeKey);
            attributeValues.add(entry.getValue());
            // A key matches if it contains the flag name, and a value counts as verified if it
            // contains "true".
            if (entry.getKey().contains("email_verified")) {
                emailVerified = entry.getValue().contains("true");
            } else if (entry.getKey().contains("phone_number_verified")) {
                phoneVerified = entry.getValue().contains("true");
            }
            if (entry.getKey().equals("email"))
                emailAvailable = true;
            else if (entry.getKey().equals("phone_number"))
                phoneAvailable = true;

        }
        Set<String> attributeSet = new HashSet<String>(attributeNames);

        // Rows follow attributeDisplaySeq, not the order of the attribute map.
        for (String attribute : attributeDisplaySeq) {
            if (attributeSet.contains(attribute)) {
                itemToDisplay = new ItemToDisplay(signUpFieldsO2C.get(attribute), attributeValues.get(attributeNames.indexOf(attribute)), "", Color.BLACK, Color.DKGRAY, Color.parseColor("#37A51C"), 0, null);
                // Of the display attributes, only "email" matches here and only "phone_number"
                // matches below. e.g. email with email_verified "false" gives the drawable
                // "not_checked", the text "Email not verified" and the second message color.
                if (attribute.contains("email")) {
                    if (emailVerified) {
                        itemToDisplay.setDataDrawable("checked");
                        itemToDisplay.setMessageText("Email verified");
                    } else {
                        itemToDisplay.setDataDrawable("not_checked");
                        itemToDisplay.setMessageText("Email not verified");
                        itemToDisplay.setMessageColor(Color.parseColor("#E94700"));
                    }
                }
                if (attribute.contains("phone_number")) {
                    if (phoneVerified) {
                        itemToDisplay.setDataDrawable("checked");
                        itemToDisplay.setMessageText("Phone number verified");
                    } else {
                        itemToDisplay.setDataDrawable("not_checked");
                        itemToDisplay.setMessageText("Phone number not verified");
                        itemToDisplay.setMessageColor(Color.parseColor("#E94700"));
                    }
                }
                currDisplayedItems.add(itemToDisplay);
                currUserAttributes.add(attribute);
                itemCount++;
            }
        }
    }

    private static void modifyAttribute(String attributeType, String attributeValue) {
    }

    private static void deleteAttribute(String attributeType) {
    }

}
