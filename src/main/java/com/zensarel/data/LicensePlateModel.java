/*
 * Validates, encodes and decodes a license plate made of a number and a state, and keeps one
 * lazily created shared instance that holds the current plate. A number is valid when it has 1 to
 * 8 ASCII letters or digits, and a state is checked only for being two characters long. The
 * encoded form is NUMBER-STATE in upper case, and decodeCodedPlate splits it back. setPlate
 * ignores invalid plates, so the stored plate only changes to valid ones. findFirstLicensePlate
 * and setPlateIfValid always write to the shared instance, whichever instance they are called on.
 */
package com.zensarel.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensePlateModel {
    private LicensePlateType plate;
    private static final int minCharacters = 1;
    private static final int maxCharacters = 8;
    private static final String delimeter = "-";
    /**
     * Created on the first call to shared() with an empty number and state; later calls return the
     * same object.
     */
    private static LicensePlateModel licensePlateModel;

    private LicensePlateModel() {
        plate = new LicensePlateType("", "");
    }

    public static LicensePlateModel shared() {
        if (licensePlateModel == null) {
            licensePlateModel = new LicensePlateModel("", "");
        }
        return licensePlateModel;
    }

    public LicensePlateModel(String number, String state) {
        plate = new LicensePlateType("", "");
        plate.setNumber(number);
        plate.setState(state);
    }

    /**
     * The values are bit flags, so bothMissing is 2 | 4 = 6, while allGood is 0 and
     * numberMalformed is 1.
     */
    public enum  InvalidCode {
        allGood (0),
        numberMalformed (1),
        numberMissing (1<<1),
        stateMissing (1<<2),
        bothMissing (numberMissing.getCode() | stateMissing.getCode());

        private int code;

        private InvalidCode (int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    public InvalidCode numberValid(String number)
    {
        // Length is tested before content: "" gives numberMissing and a nine-character string
        // gives numberMalformed. "AB-12" is malformed because '-' fails the alphanumeric test. A
        // null number throws NullPointerException here.
        if (number.length() < minCharacters) return InvalidCode.numberMissing;
        if (number.length() > maxCharacters) return InvalidCode.numberMalformed;
        if (!isAlphaNumeric(number)) return InvalidCode.numberMalformed;
        return InvalidCode.allGood;
    }

    public InvalidCode validPlateByParts(LicensePlateType plate)
    {
        // Checks state length only, not its characters. Example: state "" with number "ABC" gives
        // stateMissing, while both empty gives bothMissing.
        if (plate.getState().isEmpty() && plate.getNumber().isEmpty()) return InvalidCode.bothMissing;
        if (plate.getState().length() != 2) return InvalidCode.stateMissing;
        return numberValid(plate.getNumber());
    }

    private static boolean isAlphaNumeric(String s) {
        // The * quantifier also matches the empty string, so emptiness is caught by the length
        // check in numberValid, not here.
        String pattern= "^[a-zA-Z0-9]*$";
        if(s!=null && s.matches(pattern)){
            return true;
        }
        return false;
    }

    public LicensePlateType getPlate() {
        return plate;
    }

    public void setPlate(LicensePlateType plate) {
        // An invalid plate is silently dropped and the previous plate stays; a valid one is stored
        // as the same object, not a copy.
        if (isPlateValid(plate).booleanValue()) this.plate = plate;
    }

    public Boolean isCurrentPlateValid()
    {
        return isPlateValid(plate);
    }

    public void clearData()
    {
        // Empties the current plate object in place, so anyone holding it from getPlate sees the
        // cleared values.
        plate.clear();
    }

    public Boolean isPlateValid(LicensePlateType plate)
    {
        // Example: number "abc123" with state "ca" passes, while state "CAL" fails on length; case
        // is not checked.
        InvalidCode invalidCode = numberValid(plate.getNumber());
        if (invalidCode != InvalidCode.allGood) return false;
        if (plate.getState().length() != 2) return false;
        return true;
    }

    public Boolean isEncodedPlateValid(String encoded)
    {
        return this.isPlateValid(decodeCodedPlate(encoded));
    }

    public String encodedPlate() {
        if (isCurrentPlateValid().booleanValue()) {
            // Example: number "abc123" and state "ca" encode to "ABC123-CA"; an invalid current
            // plate encodes to "".
            return plate.getNumber().toUpperCase() + delimeter + plate.getState().toUpperCase();
        }
        else {
            return "";
        }
    }

    public LicensePlateType decodeCodedPlate(String coded) {
        LicensePlateType plate = new LicensePlateType("","");
        // Anything other than exactly two parts returns an empty plate, which then fails
        // validation. For example, "ABC-12-CA" splits into three parts, and "ABC-" gives one
        // because split drops trailing empty strings. Decoding keeps the original case.
        String[] array = coded.split(delimeter);
        if (array.length != 2) return plate;
        plate.setNumber(array[0]);
        plate.setState(array[1]);
        return plate;
    }

    public void setPlateIfValid(String encoded)
    {
        // Works on the shared instance, not on this, so calling it on another instance still
        // changes the shared plate.
        LicensePlateModel.shared().setPlate(LicensePlateModel.shared().decodeCodedPlate(encoded));
    }

    /**
     * Tries codeKey first, then each entry of the additionalCodesKey array in order, and stops at
     * the first valid plate, which the shared instance then holds. An additionalCodesKey value that
     * is not an array is ignored.
     */
    public void findFirstLicensePlate(JSONObject object, String codeKey, String additionalCodesKey) {

        if (object.has(codeKey)) {
            String code = object.optString(codeKey);
            setPlateIfValid(code);
            if (isEncodedPlateValid(code)) return;
        }

        if (object.has(additionalCodesKey)) {
            try {
                // getJSONArray throws when the value is not an array, and getString throws when an
                // entry cannot be read. The catch ends the scan at that entry, and plates already
                // tried stay as they are.
                JSONArray array = object.getJSONArray(additionalCodesKey);
                for (int i = 0; i < array.length(); i++) {
                    String code = array.getString(i);
                    setPlateIfValid(code);
                    if (isEncodedPlateValid(code)) return;
                }
            } catch (JSONException ex) {}
        }

    }

}
