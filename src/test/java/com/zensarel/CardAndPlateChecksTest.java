/*
 * Drives the plan purchase screens up to the licence plate screen (plateScreen) or the card screen
 * (cardScreen), then types wrong plate and card entries one by one. Each entry must bring up its
 * own validation dialog, which submitPlate and submitCard dismiss before the next case is typed
 * into the same screen. One test lets the server refuse a card, then reads the customer and pass
 * plan through drb to check that no plan exists until the retry pays. Two tests call the card
 * number format watcher and the shared plate model directly, without any screen.
 */
package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;

import com.zensarel.activity.EnterCardDetails;
import com.zensarel.activity.LicensePlateActivity;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.PlanConfirmation;
import com.zensarel.activity.PlanSuccess;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.FourDigitCardFormatWatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

/** The checks on the licence plate and card screens of the plan purchase, and a card the server refuses. */
public class CardAndPlateChecksTest extends AppTestBase {

    @Test
    public void plateEntryRefusesWrongInput() { // J20
        LicensePlateActivity plate = plateScreen();
        // No number and no state picked yet, so the combined plate-and-state message comes first.
        submitPlate(plate, "", R.string.val_enter_valid_plate_number_and_state);
        // A number alone, with the state still unpicked, asks only for the state.
        submitPlate(plate, "ABC123", R.string.val_select_plate_state);
        // With Illinois chosen, the remaining cases exercise the number check alone.
        pickFromSelectState(plate, R.id.select_plate_state, "Illinois");
        submitPlate(plate, "", R.string.val_enter_plate_number);
        // A hyphen and a nine-letter number both draw the same invalid-number message.
        submitPlate(plate, "ABC-123", R.string.val_enter_valid_plate_number);
        submitPlate(plate, "ABCDEFGHI", R.string.val_enter_valid_plate_number);
        // No plate was accepted, so the encoded plate preference is still empty.
        assertEquals("", DRBPreference.getInstance(app).getValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY));
    }

    @Test
    public void cardEntryRefusesWrongCard() { // J17
        EnterCardDetails card = cardScreen();
        Calendar now = Calendar.getInstance();
        // Two-digit year as typed on the form; %02d keeps a year ending in 05 as "05" rather than
        // "5".
        String thisYear = String.format("%02d", now.get(Calendar.YEAR) % 100);
        submitCard(card, "", "12", "30", "123", "60601", R.string.val_enter_card_number);
        // Same length as the accepted number but with a different last digit, so it passes the
        // empty check and fails the number check.
        submitCard(card, "4111111111111112", "12", "30", "123", "60601", R.string.val_valid_card_number);
        submitCard(card, "4111111111111111", "", "30", "123", "60601", R.string.val_month);
        submitCard(card, "4111111111111111", "13", "30", "123", "60601", R.string.val_card_exp_month);
        submitCard(card, "4111111111111111", "12", "", "123", "60601", R.string.val_year);
        // Last year's two digits: an expiry year already past.
        submitCard(card, "4111111111111111", "12", String.format("%02d", (now.get(Calendar.YEAR) - 1) % 100), "123", "60601", R.string.val_card_val_year);
        // MONTH is 0-based, so the case runs from February on; in January, 01 of this year is not
        // yet a past date and would not be refused.
        if (now.get(Calendar.MONTH) > 0) {
            submitCard(card, "4111111111111111", "01", thisYear, "123", "60601", R.string.val_card_val_date);
        }
        submitCard(card, "4111111111111111", "12", "30", "", "60601", R.string.val_cvv);
        // A two-digit CVV is too short, where the three digits of the other cases pass.
        submitCard(card, "4111111111111111", "12", "30", "12", "60601", R.string.val_card_valid_cvv);
        submitCard(card, "4111111111111111", "12", "30", "123", "", R.string.val_zip);
        // A three-digit zip is too short, where 60601 passes.
        submitCard(card, "4111111111111111", "12", "30", "123", "606", R.string.val_zip_length);
    }

    @Test
    public void cardRefusedByServerShowsItsMessageAndTheRetryPays() throws Exception { // J17
        EnterCardDetails card = cardScreen();
        // an American Express number with a three-digit CVV passes the app's checks; the server wants four
        enterCard(card, "378282246310005", "12", "30", "123", "60601");
        click(card, R.id.next_button);
        PlanConfirmation confirmation = next(PlanConfirmation.class);
        ((CompoundButton) confirmation.findViewById(R.id.checkbox_terms)).setChecked(true);
        click(confirmation, R.id.button_confirm);
        // The refusal is shown with the app's own invalid-CVV string once the confirm request
        // comes back refused.
        waitUntil("the refusal", () -> dialogText().contains(app.getString(R.string.msg_invalid_cvv)));
        // The customer is found on the server by the plate and state code that cardScreen
        // registered.
        long id = drb("GET", "/customer/ABC123-IL", null).getJSONObject("Customer").getLong("Id");
        // The refused payment left no pass plan behind for that customer.
        assertTrue(drb("GET", "/passplan/" + id, null).getString("message").startsWith("No auto recharge plan"));
        dialogButton(R.id.button_ok);
        // OK closes the confirmation, leaving the card screen underneath.
        assertTrue(confirmation.isFinishing());
        // back on the card screen
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(card);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(card);
        // Joining both fields checks in one assertion that each of them is empty.
        assertEquals("", text(card, R.id.credit_card_number) + text(card, R.id.cvv));
        enterCard(card, "378282246310005", "12", "30", "1234", "60601");
        click(card, R.id.next_button);
        PlanConfirmation again = next(PlanConfirmation.class);
        ((CompoundButton) again.findViewById(R.id.checkbox_terms)).setChecked(true);
        click(again, R.id.button_confirm);
        next(PlanSuccess.class);
        // The server keeps the card as x plus its last four digits, here 0005.
        assertEquals("x0005", drb("GET", "/passplan/" + id, null).getJSONObject("PassPlan").getString("CreditCardAccount"));
    }

    @Test
    public void cardNumberStopsAtTwentyDigits() { // J17
        // A bare EditText with only the watcher attached isolates the formatting from any screen.
        EditText number = new EditText(app);
        number.addTextChangedListener(new FourDigitCardFormatWatcher());
        number.setText("12345678901234567890");
        // Twenty digits are grouped in fours with hyphens: five groups joined by four hyphens.
        assertEquals("1234-5678-9012-3456-7890", number.getText().toString());
        number.append("1");
        // A twenty-first digit is dropped and the text stays as it was.
        assertEquals("1234-5678-9012-3456-7890", number.getText().toString());
    }

    @Test
    public void plateFromTheOtherCodesReplacesAnEarlierPlate() throws Exception { // J20
        // An earlier plate is already held by the shared model.
        LicensePlateModel.shared().setPlateIfValid("ABC123-IL");
        // Code and the first additional code are numeric customer codes; the plate comes from the
        // additional codes.
        JSONObject customer = new JSONObject().put("Code", "200001").put("AdditionalCustomerCodes", new JSONArray().put("100201").put("XYZ789-IN"));
        LicensePlateModel.shared().findFirstLicensePlate(customer, PreferenceKeys.CODE.getKey(), PreferenceKeys.ADDITIONAL_CUSTOMER_CODES.getKey());
        // The plate found among the codes replaces ABC123-IL instead of the earlier one being
        // kept.
        assertEquals("XYZ789-IN", LicensePlateModel.shared().encodedPlate());
    }

    /** A new customer chooses the Deluxe pass plan and reaches the plate screen. */
    private LicensePlateActivity plateScreen() {
        MenuScreen menu = newCustomer();
        ((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabByTag("WASH PLAN");
        idle();
        waitUntil("the plans", () -> hasRows(menu, R.id.recycler_view_plans));
        pickRow(menu, R.id.recycler_view_plans, "Deluxe Monthly Pass");
        click(menu, R.id.next_button);
        return next(LicensePlateActivity.class);
    }

    /** ... and registers plate ABC123 (IL) to reach the card screen. */
    private EnterCardDetails cardScreen() {
        LicensePlateActivity plate = plateScreen();
        type(plate, R.id.editText_force_plate_number, "ABC123");
        pickFromSelectState(plate, R.id.select_plate_state, "Illinois");
        click(plate, R.id.submit_button);
        return next(EnterCardDetails.class);
    }

    private void submitPlate(LicensePlateActivity plate, String number, int message) {
        type(plate, R.id.editText_force_plate_number, number);
        click(plate, R.id.submit_button);
        // The failure message carries the typed number and the dialog text, so a wrong message
        // shows which case drew it.
        assertTrue(number + ": " + dialogText(), dialogText().contains(app.getString(message)));
        // The dialog must go before the next case types into the same screen.
        dismissDialog();
    }

    private void submitCard(EnterCardDetails card, String number, String month, String year, String cvv, String zip, int message) {
        enterCard(card, number, month, year, cvv, zip);
        click(card, R.id.next_button);
        // The message lists all five typed fields, as the cases differ in only one of them.
        assertTrue(number + " " + month + "/" + year + " " + cvv + " " + zip + ": " + dialogText(), dialogText().contains(app.getString(message)));
        dismissDialog();
    }
}
