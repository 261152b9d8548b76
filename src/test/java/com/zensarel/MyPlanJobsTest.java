/*
 * Covers the My Plan tab: looking up a seeded customer's plan and linking it to a new customer,
 * viewing, changing, upgrading and cancelling that plan, replacing its card, and editing choices
 * on confirmation screens before paying. Most tests start from linkPlan, which opens My Plan,
 * looks up a code, completes the profile on the sign-up screen and lands back on My Plan.
 * changePlan, payByCard and confirmPlan then walk the purchase screens in that order. Results are
 * checked on screen, in the server's records read through drb, and in the CUSTOMER_PLAN sync
 * dataset read by planRecords. Several tests set Dataset.failingSync or answer a path with a 404
 * and check that the screens still finish loading. Two seeded customers are used: Reyes, with a
 * pass plan under code 100201, and Park, with a club plan under 100202.
 */
package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.zensarel.activity.AddFunds;
import com.zensarel.activity.AddVacuumTime;
import com.zensarel.activity.CancelPlan;
import com.zensarel.activity.EditEnteredCardDetails;
import com.zensarel.activity.EditSelectedPlan;
import com.zensarel.activity.EnterCardDetails;
import com.zensarel.activity.FundsConfirmation;
import com.zensarel.activity.FundsSuccess;
import com.zensarel.activity.GiftConfirmation;
import com.zensarel.activity.GiftSuccess;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.MyInfoUpdateActivity;
import com.zensarel.activity.MyWallet;
import com.zensarel.activity.PlanConfirmation;
import com.zensarel.activity.PlanSuccess;
import com.zensarel.activity.RecipientDetail;
import com.zensarel.activity.ScanBarcodeNew;
import com.zensarel.activity.SignUpActivity;
import com.zensarel.activity.SwitchPassPlan;
import com.zensarel.activity.UpdateFunds;
import com.zensarel.activity.UpdateSelectedPlan;
import com.zensarel.activity.UpdateVacuumTime;
import com.zensarel.activity.UpdateWashPlan;
import com.zensarel.activity.VacuumTimeActivity;
import com.zensarel.activity.VacuumTimeConfirmation;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.data.PlanModel;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.fragment.LandingScreen;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.TreeMap;

/** The My Plan jobs: view, change, switch, upgrade and cancel a plan, its card, and linking a plan. */
public class MyPlanJobsTest extends AppTestBase {

    @Test
    public void linkAnExistingClubPlanFromMyPlan() throws Exception { // J28
        MenuScreen menu = newCustomer();
        myPlan(menu);
        // A new customer has no plan, so My Plan shows the look-up form.
        assertTrue(shown(menu, R.id.customer_lookup_view));
        // Camera permission is granted first, so scanning goes straight to the camera instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(menu, R.id.button_scan);
        ScanBarcodeNew scan = next(ScanBarcodeNew.class);
        // The scan screen starts the camera for a result; that intent is kept so it can be
        // answered.
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        Bitmap[] picture = new Bitmap[1];
        // A real barcode picture of 100202 is generated so the scan screen reads the code from the
        // image itself.
        CodeGenerator generator = new CodeGenerator();
        generator.generateBarFor("100202");
        generator.setResultListener(bitmap -> picture[0] = bitmap);
        generator.execute();
        // The generator hands the bitmap to its listener later; the one-element array lets the
        // lambda store it.
        waitUntil("the barcode picture", () -> picture[0] != null);
        // The picture returns as the "data" extra, the way a camera thumbnail comes back.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture[0]));
        // The scan screen's result goes back to the menu, which fills the code field from it.
        returnResult(menu, scan);
        assertEquals("100202", text(menu, R.id.passcode));
        // Park's club plan is looked up with no card digits, only the last name, and PRK777
        // completes the profile.
        MenuScreen linked = lookUp(menu, "Park", "", "PRK777");
        assertEquals("Wash Club", text(linked, R.id.text_view_plan_name));
        assertTrue(shown(linked, R.id.button_change_plan));
        JSONObject customer = drb("GET", "/customer/100202", null).getJSONObject("Customer");
        // The linked customer is the seeded one, as its email on the server shows.
        assertEquals("ann@example.com", customer.getString("Email"));
    }

    @Test
    public void viewMyPlan() throws Exception { // J25
        MenuScreen menu = linkPlan("Reyes", "100201", "1111", "RVR123");
        assertEquals("Deluxe Monthly Pass", text(menu, R.id.text_view_plan_name));
        assertEquals("Unlimited deluxe washes with wheel cleaning, billed monthly.", text(menu, R.id.text_view_description));
        String next = drb("GET", "/passplan/1001", null).getJSONObject("PassPlan").getString("NextRechargeDate");
        // The server's UTC recharge date, converted by the app's own helper, must match the
        // billing date shown.
        assertEquals(HelperMethods.getDateFromUtc(next), text(menu, R.id.text_view_next_billing_date));
        // Only the last four digits of the card are shown.
        assertEquals("XXXX-XXXX-XXXX-1111", text(menu, R.id.text_view_cc_card_number));
        for (int button : new int[]{R.id.button_change_pass_plan, R.id.button_cancel_plan, R.id.button_update_credit_Card}) {
            assertTrue(shown(menu, button));
        }
        // The record synced to CUSTOMER_PLAN is a JSON string holding the plan's type, slot, price
        // and status.
        JSONObject plan = new JSONObject(planRecords().get("plan"));
        assertEquals("PASS_PLAN", plan.getString("plan_type"));
        assertEquals("2002", plan.getString("slot_number"));
        assertEquals("29.99", plan.getString("sale_price"));
        assertEquals("PLAN_STATUS_ACTIVE", plan.getString("plan_status"));
    }

    @Test
    public void switchFromTheClubPlanToAPassPlan() throws Exception { // J21
        // A club plan is changed with button_change_plan, and the list's heading then reads change
        // wash plan.
        UpdateSelectedPlan change = changePlan(linkPlan("Park", "100202", "", "PRK777"), R.id.button_change_plan);
        assertEquals(app.getString(R.string.change_wash_plan), text(change, R.id.join_unlimited_plans));
        pickRow(change, R.id.recycler_view_plans, "Basic Monthly Pass");
        click(change, R.id.next_button);
        // Going from the club plan to a pass plan passes through the switch screen before the
        // card.
        click(next(SwitchPassPlan.class), R.id.button_continue);
        PlanConfirmation confirm = payByCard(next(EnterCardDetails.class), "4242424242424242");
        assertEquals("Basic Monthly Pass", text(confirm, R.id.text_view_plan_name));
        // A pass plan's confirmation shows terms of service.
        assertTrue(shown(confirm, R.id.layout_terms_of_service));
        PlanSuccess success = confirmPlan(confirm);
        assertEquals("Basic Monthly Pass", text(success, R.id.text_view_plan_name));
        // Park's new pass plan is stored under id 1002, with the card as x plus its last four
        // digits.
        assertEquals("x4242", drb("GET", "/passplan/1002", null).getJSONObject("PassPlan").getString("CreditCardAccount"));
    }

    @Test
    public void upgradeTheClubPlan() throws Exception { // J22
        PlanConfirmation confirm = premiumClubConfirmation();
        assertEquals("Premium Wash Club", text(confirm, R.id.text_view_plan_name));
        PlanSuccess success = confirmPlan(confirm);
        assertEquals("Premium Wash Club", text(success, R.id.text_view_plan_name));
        JSONObject club = drb("GET", "/clubplan/1002", null).getJSONObject("ClubPlan");
        assertEquals("Premium Club", club.getString("PlanName"));
        // The upgraded club plan carries 4 wash credits on the server.
        assertEquals(4, club.getInt("WashCredits"));
    }

    @Test
    public void changeMyPassPlan() throws Exception { // J23
        UpdateSelectedPlan change = changePlan(linkPlan("Reyes", "100201", "1111", "RVR123"), R.id.button_change_pass_plan);
        pickRow(change, R.id.recycler_view_plans, "Basic Monthly Pass");
        click(change, R.id.next_button);
        PlanConfirmation confirm = payByCard(next(EnterCardDetails.class), "4242424242424242");
        // J24: the plan is changed again on the confirmation
        assertEquals("Ultimate Monthly Pass", edited(confirm, R.id.edit_selected_plan, EditSelectedPlan.class, R.id.recycler_view_plans,
                "Ultimate Monthly Pass", R.id.next_button, R.id.text_view_plan_name));
        assertTrue(shown(confirm, R.id.layout_terms_of_service));
        // Confirming without ticking the terms is refused with check_plan_terms.
        click(confirm, R.id.button_confirm);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.check_plan_terms)));
        dismissDialog();
        // confirmPlan ticks the terms because they are shown.
        PlanSuccess success = confirmPlan(confirm);
        assertEquals("Ultimate Monthly Pass", text(success, R.id.text_view_plan_name));
        // The success dialog names the new plan's price.
        assertTrue(dialogText(), dialogText().contains("$39.99"));
        JSONObject plan = drb("GET", "/passplan/1001", null).getJSONObject("PassPlan");
        assertEquals("Ultimate Pass", plan.getString("PlanName"));
        assertEquals("x4242", plan.getString("CreditCardAccount"));
        // the change is a completed sale: the next purchase makes a sale of its own
        dismissDialog();
        click(success, R.id.ok_button);
        MenuScreen home = next(MenuScreen.class);
        waitUntil("the wallet button", () -> home.findViewById(R.id.my_wallet) != null);
        // A funds purchase made right after the plan change must reach its own success screen.
        FundsConfirmation fundsConfirm = addFundsByCard(home);
        // The confirm button gets its listener only once the confirmation has loaded.
        waitUntil("the confirmation", () -> fundsConfirm.findViewById(R.id.button_confirm).hasOnClickListeners());
        click(fundsConfirm, R.id.button_confirm);
        next(FundsSuccess.class);
    }

    @Test
    public void choosingTheCurrentPassPlanAgainIsRefused() { // J23
        UpdateSelectedPlan change = changePlan(linkPlan("Reyes", "100201", "1111", "RVR123"), R.id.button_change_pass_plan);
        // Next with the current plan still selected is refused.
        click(change, R.id.next_button);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.message_already_purchased)));
        dismissDialog();
        pickRow(change, R.id.recycler_view_plans, "Basic Monthly Pass");
        // Picking another plan and then the current one again is refused too, so the check uses
        // the final selection.
        pickRow(change, R.id.recycler_view_plans, "Deluxe Monthly Pass");
        click(change, R.id.next_button);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.message_already_purchased)));
    }

    @Test
    public void choosingTheCurrentClubPlanAgainIsRefused() { // J22
        UpdateSelectedPlan change = changePlan(linkPlan("Park", "100202", "", "PRK777"), R.id.button_change_plan);
        click(change, R.id.next_button);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.message_already_purchased)));
    }

    @Test
    public void lookUpFormRulesOnMyPlan() throws Exception { // J28
        MenuScreen menu = newCustomer();
        myPlan(menu);
        // Reyes's pass plan is deleted on the server, so the last, valid look-up finds a plan that
        // is being discontinued.
        drb("DELETE", "/passplan", "{\"Customer\":{\"Id\":1001}}");
        // Rows run in order on the same form, and each row retypes all three fields.
        String[][] cases = {
                // last name, code, last card digits, message
                {"Reyes", "100201", "11", "val_last_four_digit"},
                {"", "100201", "1111", "val_last_name"},
                {"Reyes", "", "1111", "val_bar_code"},
                {"", "100202", "", "val_last_name"},
                {"Park", "", "", "val_bar_code"},
                {"Park", "999999", "", "customer_not_found"},
                {"Reyes", "999999", "1111", "customer_not_found"},
                {"Reyes", "100201", "1111", "look_up_plan_discontinuing"}};
        for (String[] c : cases) {
            type(menu, R.id.customer_last_name, c[0]);
            type(menu, R.id.passcode, c[1]);
            type(menu, R.id.credit_card_last_digits, c[2]);
            click(menu, R.id.button_look_up_customer_record);
            // Every look-up ends in a dialog, so the wait is for any dialog text before it is
            // compared.
            waitUntil("the message", () -> !dialogText().isEmpty());
            // The message name in the table is resolved to its string resource by name at run
            // time.
            String message = app.getString(app.getResources().getIdentifier(c[3], "string", app.getPackageName()));
            assertTrue(String.join("/", c) + ": " + dialogText(), dialogText().contains(message));
            dismissDialog();
        }
    }

    @Test
    public void editPlanCardAndDetailsBeforePaying() throws Exception { // J24
        PlanConfirmation confirm = premiumClubConfirmation();
        // The premium club confirmation is edited to Deluxe Monthly Pass through UpdateWashPlan.
        assertEquals("Deluxe Monthly Pass", edited(confirm, R.id.edit_selected_plan, UpdateWashPlan.class, R.id.recycler_view_plans,
                "Deluxe Monthly Pass", R.id.next_button, R.id.text_view_plan_name));
        click(confirm, R.id.edit_credit_card);
        EditEnteredCardDetails card = next(EditEnteredCardDetails.class);
        // The card screen opens with the card already typed, grouped in fours.
        assertEquals("4242-4242-4242-4242", text(card, R.id.credit_card_number));
        type(card, R.id.credit_card_number, "4111111111111111");
        click(card, R.id.confirm_button);
        // returnResult delivers the editor's result to the confirmation, which then shows the new
        // card.
        returnResult(confirm, card);
        assertEquals("XXXX-XXXX-XXXX-1111", text(confirm, R.id.text_view_cc_card_number));
        click(confirm, R.id.edit_personal_detail);
        MyInfoUpdateActivity info = next(MyInfoUpdateActivity.class);
        // A filled-in city field marks that the profile has loaded and can be edited.
        waitUntil("my info", () -> text(info, R.id.editText_city).length() > 0);
        type(info, R.id.editText_city, "Skokie");
        click(info, R.id.button_confirm);
        waitUntil("my info saved", () -> !dialogText().isEmpty());
        dialogButton(R.id.button_ok);
        // The clock is advanced on every check until the info screen finishes.
        waitUntil("my info closed", () -> { advance(100); return info.isFinishing(); });
        returnResult(confirm, info);
        waitUntil("the new city", () -> text(confirm, R.id.text_view_city).equals("Skokie"));
        PlanSuccess success = confirmPlan(confirm);
        assertEquals("Deluxe Monthly Pass", text(success, R.id.text_view_plan_name));
        JSONObject plan = drb("GET", "/passplan/1002", null).getJSONObject("PassPlan");
        assertEquals("Deluxe Pass", plan.getString("PlanName"));
        // Both edits reach the server: a Deluxe Pass paid with the card ending 1111.
        assertEquals("x1111", plan.getString("CreditCardAccount"));
    }

    @Test
    public void editAmountVacuumTimeOrGiftBeforePaying() { // J24
        MenuScreen menu = newCustomer();
        FundsConfirmation fundsConfirm = addFundsByCard(menu);
        // addFundsByCard chose Add $25; changing it to Add $50 shows $50.00 on the confirmation.
        assertEquals("$50.00", edited(fundsConfirm, R.id.edit_fund_amount, UpdateFunds.class, R.id.recycler_view_update_funds,
                "Add $50", R.id.button_confirm, R.id.text_funds_value));

        Toolbar toolbar = menu.findViewById(R.id.common_tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_vacuum_time, 0);
        VacuumTimeActivity vacuum = next(VacuumTimeActivity.class);
        // The add button gets its listener only after the vacuum packages load.
        waitUntil("the packages", () -> vacuum.findViewById(R.id.add_vacuum_time).hasOnClickListeners());
        click(vacuum, R.id.add_vacuum_time);
        AddVacuumTime add = next(AddVacuumTime.class);
        waitUntil("the vacuum times", () -> hasRows(add, R.id.recycler_view_vacuum_time));
        pickRow(add, R.id.recycler_view_vacuum_time, "10 Minutes Vacuum");
        click(add, R.id.next_button);
        enterCard(next(EnterCardDetails.class), "4242424242424242");
        VacuumTimeConfirmation vacuumConfirm = next(VacuumTimeConfirmation.class);
        // Changing 10 to 30 Minutes Vacuum shows $12.00.
        assertEquals("$12.00", edited(vacuumConfirm, R.id.edit_vacuum_time, UpdateVacuumTime.class, R.id.recycler_view_update_vacuum_time,
                "30 Minutes Vacuum", R.id.confirm_button, R.id.vacuum_time_amount));

        GiftConfirmation giftConfirm = giftConfirmation(menu);
        // The gift is changed to the $25 Gift Card, shown as $25.00.
        assertEquals("$25.00", edited(giftConfirm, R.id.edit_gift_detail, EditSelectedPlan.class, R.id.recycler_view_plans,
                "$25 Gift Card", R.id.next_button, R.id.text_view_gift_amount));
    }

    /** Opens an edit screen from a confirmation, picks a row, returns and reads the amount shown. */
    private <T extends Activity> String edited(Activity confirmation, int edit, Class<T> editor, int list, String row, int done, int amount) {
        // edit opens the editor; done on the editor returns to the confirmation.
        click(confirmation, edit);
        T screen = next(editor);
        waitUntil("the list", () -> hasRows(screen, list));
        pickRow(screen, list, row);
        click(screen, done);
        // Without passing the result back, the confirmation would never see the pick.
        returnResult(confirmation, screen);
        // The amount is read only after the result has been delivered.
        return text(confirmation, amount);
    }

    @Test
    public void cancelMyPassPlan() throws Exception { // J26
        MenuScreen menu = linkPlan("Reyes", "100201", "1111", "RVR123");
        click(menu, R.id.button_cancel_plan);
        CancelPlan cancel = next(CancelPlan.class);
        // The confirm button gets its listener only once the plan has loaded.
        waitUntil("the plan", () -> cancel.findViewById(R.id.button_confirm).hasOnClickListeners());
        assertEquals("Deluxe Pass", text(cancel, R.id.text_view_plan_name));
        click(cancel, R.id.button_confirm);
        waitUntil("the message", () -> !dialogText().isEmpty());
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.message_after_plan_cancellation)));
        // The sync record turns to de-activated while the server marks the plan Discontinuing.
        assertEquals("PLAN_STATUS_DE_ACTIVATED", new JSONObject(planRecords().get("plan")).getString("plan_status"));
        assertEquals("Discontinuing", drb("GET", "/passplan/1001", null).getJSONObject("PassPlan").getString("PlanStatus"));
        dialogButton(R.id.button_ok);
        // advance lets the dialog's close run before the menu is expected.
        advance(300);
        MenuScreen after = next(MenuScreen.class);
        myPlan(after);
        // My Plan then shows the cancellation message, with the plan's buttons and card hidden.
        assertEquals(app.getString(R.string.message_after_plan_cancellation), text(after, R.id.instructions_text));
        assertTrue(!shown(after, R.id.layout_button_pass_plan) && !shown(after, R.id.update_cc_card_layout));
    }

    @Test
    public void updateTheCardOnMyPlan() throws Exception { // J27
        MenuScreen menu = linkPlan("Reyes", "100201", "1111", "RVR123");
        click(menu, R.id.button_update_credit_Card);
        EditEnteredCardDetails edit = next(EditEnteredCardDetails.class);
        // The edit screen opens showing the masked current card.
        assertEquals("XXXX-XXXX-XXXX-1111", text(edit, R.id.text_view_cc_card_number));
        type(edit, R.id.credit_card_number, "4242424242424242");
        type(edit, R.id.mm, "11");
        type(edit, R.id.yy, "31");
        type(edit, R.id.cvv, "321");
        type(edit, R.id.editText_zip_code, "60602");
        click(edit, R.id.confirm_button);
        // The edit screen finishing, checked on each step of the clock, marks that the card was
        // saved.
        waitUntil("the card saved", () -> { advance(100); return edit.isFinishing(); });
        returnResult(menu, edit);
        assertEquals("XXXX-XXXX-XXXX-4242", text(menu, R.id.text_view_cc_card_number));
        // The expiry is shown as MM/YY from the typed 11 and 31.
        assertEquals("11/31", text(menu, R.id.text_view_expiry_date));
        assertEquals("60602", text(menu, R.id.text_view_zip_code_card));
        assertEquals("x4242", drb("GET", "/passplan/1001", null).getJSONObject("PassPlan").getString("CreditCardAccount"));
    }

    @Test
    public void cardNumberAndSecurityCodeAreNotKeptOnThePhone() { // J27, J23
        MenuScreen menu = linkPlan("Reyes", "100201", "1111", "RVR123");
        click(menu, R.id.button_update_credit_Card);
        EditEnteredCardDetails edit = next(EditEnteredCardDetails.class);
        enterCard(edit, "4242424242424242", "11", "31", "321", "60602");
        click(edit, R.id.confirm_button);
        waitUntil("the card saved", () -> { advance(100); return edit.isFinishing(); });
        // Checked right after saving a card on the edit screen, and again after paying a new plan
        // by card.
        assertNoCardKept("4242424242424242");
        returnResult(menu, edit);
        UpdateSelectedPlan change = changePlan(menu, R.id.button_change_pass_plan);
        pickRow(change, R.id.recycler_view_plans, "Basic Monthly Pass");
        click(change, R.id.next_button);
        confirmPlan(payByCard(next(EnterCardDetails.class), "5555555555554444"));
        assertNoCardKept("5555555555554444");
    }

    @Test
    public void anEditedPlanIsPaidNotTheUnpaidSaleOfThePlanBefore() throws Exception { // J24
        PlanConfirmation confirm = premiumClubConfirmation();
        // A sale for Premium Wash Club is made and its id stored first, as a refused payment would
        // leave it.
        leaveUnpaidSale(confirm);
        edited(confirm, R.id.edit_selected_plan, UpdateWashPlan.class, R.id.recycler_view_plans,
                "Deluxe Monthly Pass", R.id.next_button, R.id.text_view_plan_name);
        confirmPlan(confirm);
        // The server gets the edited Deluxe Pass, not the plan of the unpaid sale.
        assertEquals("Deluxe Pass", drb("GET", "/passplan/1002", null).getJSONObject("PassPlan").getString("PlanName"));
    }

    @Test
    public void anAmountEditedAfterARefusedCardIsTheOnePaid() throws Exception { // J24
        FundsConfirmation confirm = addFundsByCard(newCustomer());
        waitUntil("the confirmation", () -> confirm.findViewById(R.id.button_confirm).hasOnClickListeners());
        // A refused payment and a mended card come before the amount is edited.
        refuseThePaymentAndMendTheCard(confirm);
        edited(confirm, R.id.edit_fund_amount, UpdateFunds.class, R.id.recycler_view_update_funds,
                "Add $50", R.id.button_confirm, R.id.text_funds_value);
        click(confirm, R.id.button_confirm);
        // $50.00 shows that the edited amount was charged, not the $25 first chosen.
        assertEquals("$50.00", text(next(FundsSuccess.class), R.id.funds_added_amount));
    }

    @Test
    public void anEditedGiftIsPaidNotTheUnpaidSaleOfTheGiftBefore() throws Exception { // J24
        MenuScreen menu = newCustomer();
        GiftConfirmation confirm = giftConfirmation(menu);
        leaveUnpaidSale(confirm);
        edited(confirm, R.id.edit_gift_detail, EditSelectedPlan.class, R.id.recycler_view_plans,
                "$25 Gift Card", R.id.next_button, R.id.text_view_gift_amount);
        click(confirm, R.id.button_confirm);
        // The gift's bar code number is the prepaid card's id on the server.
        String code = text(next(GiftSuccess.class), R.id.bar_code_number);
        // Its balance is 25, the edited gift amount, to within 0.001.
        assertEquals(25, drb("GET", "/prepaid/balance/" + code, null).getJSONObject("Prepaid").getDouble("Balance"), 0.001);
    }

    @Test
    public void screensOpenWithoutAPlanRecordOrAChosenAmount() { // J26, J24
        newCustomer();
        // Each screen is launched with an intent that has no extras and must still finish loading.
        CancelPlan cancel = launch(new Intent(app, CancelPlan.class));
        waitUntil("the cancel button", () -> cancel.findViewById(R.id.button_confirm).hasOnClickListeners());
        UpdateFunds funds = launch(new Intent(app, UpdateFunds.class));
        waitUntil("the amounts", () -> hasRows(funds, R.id.recycler_view_update_funds));
        UpdateVacuumTime vacuum = launch(new Intent(app, UpdateVacuumTime.class));
        waitUntil("the vacuum plans", () -> hasRows(vacuum, R.id.recycler_view_update_vacuum_time));
    }

    @Test
    public void aTurnedPhoneKeepsOneListOfPlans() { // J23
        newCustomer();
        Intent intent = new Intent(app, UpdateSelectedPlan.class).putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
        ActivityController<UpdateSelectedPlan> screen = Robolectric.buildActivity(UpdateSelectedPlan.class, intent).setup();
        waitUntil("the plans", () -> hasRows(screen.get(), R.id.recycler_view_plans));
        // recreate rebuilds the activity as turning the phone does; the fragment tagged for_update
        // must exist only once afterwards.
        screen.recreate();
        idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream().filter(f -> "for_update".equals(f.getTag())).count());
    }

    @Test
    public void cancelScreenShowsThePlanWhenTheSyncFails() { // J26
        MenuScreen menu = linkPlan("Reyes", "100201", "1111", "RVR123");
        // The CUSTOMER_PLAN sync is made to fail; the cancel screen must still show the plan name.
        Dataset.failingSync = DRBDataSet.CUSTOMER_PLAN.getKey();
        click(menu, R.id.button_cancel_plan);
        CancelPlan cancel = next(CancelPlan.class);
        waitUntil("the plan", () -> cancel.findViewById(R.id.button_confirm).hasOnClickListeners());
        assertEquals("Deluxe Pass", text(cancel, R.id.text_view_plan_name));
    }

    @Test
    public void planListShowsWhenTheSyncFails() { // J24
        PlanConfirmation confirm = premiumClubConfirmation();
        // The plan sync fails before the plan list opens, and the list must still fill.
        Dataset.failingSync = DRBDataSet.CUSTOMER_PLAN.getKey();
        click(confirm, R.id.edit_selected_plan);
        UpdateWashPlan plans = next(UpdateWashPlan.class);
        waitUntil("the plans", () -> hasRows(plans, R.id.recycler_view_plans));
    }

    @Test
    public void myPlanHidesItsProgressBarWhenTheCustomerIsNotFound() throws Exception { // J25
        MenuScreen menu = newCustomer();
        waitUntil("Home's no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        // The pass plan request answers 404 with customer not found.
        answer("/drb/passplan/", 404, "{\"message\":\"Customer not found for Id 1003\"}");
        LandingScreen landing = (LandingScreen) menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Tab index 3 is My Plan, the same tab myPlan opens.
        landing.getTabHost().setCurrentTab(3);
        idle();
        waitUntil("the message", () -> !dialogText().isEmpty());
        // After the error dialog, the progress bar must be hidden.
        waitUntil("the progress bar hidden", () -> !progressShown());
    }

    @Test
    public void myPlanShowsTheStoredPlanStateWhenThePlanSyncFails() throws Exception { // J25
        MenuScreen menu = newCustomer();
        waitUntil("Home's no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        // A different 404 message, together with a failing plan sync.
        answer("/drb/passplan/", 404, "{\"message\":\"Customer code W-200001 is already in use by another sale\"}");
        Dataset.failingSync = DRBDataSet.CUSTOMER_PLAN.getKey();
        myPlan(menu);
        // My Plan falls back to the stored no-plan state.
        assertEquals("You don't have a plan yet.", text(menu, R.id.no_plan_purchased));
        assertFalse(progressShown());
    }

    @Test
    public void changingThePassPlanListsThePlansWhenThePlanSyncFails() { // J23
        MenuScreen menu = newCustomer();
        waitUntil("Home's no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        Dataset.failingSync = DRBDataSet.CUSTOMER_PLAN.getKey();
        UpdateSelectedPlan change = launch(changePassPlanIntent());
        waitUntil("the plans", () -> hasRows(change, R.id.recycler_view_plans));
        waitUntil("the progress bar hidden", () -> !progressShown());
    }

    @Test
    public void changingThePassPlanLeftBeforeItsSyncAnswers() { // J23
        newCustomer();
        // Created and started but never resumed; the fragment is removed before its sync answers,
        // and idle then runs the late callbacks with no fragment attached, so the test passes if
        // nothing throws.
        UpdateSelectedPlan change = Robolectric.buildActivity(UpdateSelectedPlan.class, changePassPlanIntent()).create().start().get();
        FragmentManager fragments = change.getSupportFragmentManager();
        // commitNow removes the fragment at once, before idle lets the sync answer.
        fragments.beginTransaction().remove(fragments.findFragmentByTag("for_update")).commitNow();
        idle();
    }

    /** What My Plan's change pass plan button starts. */
    private Intent changePassPlanIntent() {
        return new Intent(app, UpdateSelectedPlan.class).putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
    }

    /** The CUSTOMER_PLAN records that are not deleted, by key. */
    private static Map<String, String> planRecords() {
        Map<String, String> records = new TreeMap<>();
        // Deleted records stay in the dataset and are skipped here; the TreeMap keeps the keys
        // sorted.
        for (Record record : CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey()).getAllRecords()) {
            if (!record.isDeleted()) records.put(record.getKey(), record.getValue());
        }
        return records;
    }

    /** A new customer links a seeded customer's plan on My Plan (J28) and sees My Plan again. */
    private MenuScreen linkPlan(String lastName, String code, String last4, String plate) {
        MenuScreen menu = newCustomer();
        myPlan(menu);
        type(menu, R.id.passcode, code);
        // The code is typed here and lookUp fills the remaining fields.
        return lookUp(menu, lastName, last4, plate);
    }

    /** Looks up the plan of the code on the My Plan form and completes the profile with a plate. */
    private MenuScreen lookUp(MenuScreen menu, String lastName, String last4, String plate) {
        type(menu, R.id.customer_last_name, lastName);
        type(menu, R.id.credit_card_last_digits, last4);
        click(menu, R.id.button_look_up_customer_record);
        waitUntil("the look-up dialog", () -> !dialogText().isEmpty());
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.look_up_successfull)));
        dialogButton(R.id.button_ok);
        SignUpActivity profile = next(SignUpActivity.class);
        // The profile needs a plate, a state and the ticked terms before it can be submitted.
        type(profile, R.id.editText_plate_number, plate);
        pickFromSelectState(profile, R.id.select_plate_state, "Illinois");
        ((CompoundButton) profile.findViewById(R.id.checkbox_terms_of_service)).setChecked(true);
        click(profile, R.id.submit_button);
        MenuScreen linked = next(MenuScreen.class);
        // Home and My Plan each end their requests by rewriting the plan record: Home's ends first,
        // with the bar code's instructions, so that My Plan's record is the one the tests read
        waitUntil("Home's plan", () -> text(linked, R.id.instructions_text_for_bar_code).length() > 0);
        myPlan(linked);
        return linked;
    }

    /** A change button on My Plan, up to the list of plans to change to. */
    private UpdateSelectedPlan changePlan(MenuScreen menu, int button) {
        click(menu, button);
        UpdateSelectedPlan change = next(UpdateSelectedPlan.class);
        waitUntil("the plans", () -> hasRows(change, R.id.recycler_view_plans));
        return change;
    }

    /** Agrees to the pass plan terms when they are shown, confirms and waits for the success screen. */
    private PlanSuccess confirmPlan(PlanConfirmation confirm) {
        ((CompoundButton) confirm.findViewById(R.id.checkbox_terms)).setChecked(shown(confirm, R.id.layout_terms_of_service));
        click(confirm, R.id.button_confirm);
        return next(PlanSuccess.class);
    }

    /** Home's wallet → add $25 → card → the funds confirmation. */
    private FundsConfirmation addFundsByCard(MenuScreen home) {
        click(home, R.id.my_wallet);
        MyWallet wallet = next(MyWallet.class);
        // The balance text appearing marks that the wallet has loaded.
        waitUntil("the wallet", () -> text(wallet, R.id.wallet_balance).length() > 0);
        click(wallet, R.id.button_add_funds);
        AddFunds funds = next(AddFunds.class);
        waitUntil("the funds", () -> hasRows(funds, R.id.recycler_view_add_funds));
        pickRow(funds, R.id.recycler_view_add_funds, "Add $25");
        click(funds, R.id.next_button);
        enterCard(next(EnterCardDetails.class), "4242424242424242");
        return next(FundsConfirmation.class);
    }

    /** Park's club plan changed to Premium Wash Club and paid by card: its confirmation. */
    private PlanConfirmation premiumClubConfirmation() {
        UpdateSelectedPlan change = changePlan(linkPlan("Park", "100202", "", "PRK777"), R.id.button_change_plan);
        pickRow(change, R.id.recycler_view_plans, "Premium Wash Club");
        click(change, R.id.next_button);
        return payByCard(next(EnterCardDetails.class), "4242424242424242");
    }

    /** Types a card on the card screen and goes on to the confirmation. */
    private PlanConfirmation payByCard(EnterCardDetails card, String number) {
        enterCard(card, number);
        return next(PlanConfirmation.class);
    }

    /** Opens the MY PLAN tab and waits until it shows a plan, a message or the look-up form. */
    private void myPlan(MenuScreen menu) {
        LandingScreen landing = (LandingScreen) menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        landing.getTabHost().setCurrentTab(3);
        idle();
        // Any one of the three views being shown counts as My Plan having loaded.
        waitUntil("My Plan", () -> shown(menu, R.id.parent_view_my_plan) || shown(menu, R.id.customer_lookup_view)
                || shown(menu, R.id.no_plan_purchased));
    }

    /** No stored value holds the card number, and no security code is stored. */
    private void assertNoCardKept(String number) {
        // Every value in the app's preferences file is turned into a string and searched for the
        // full number.
        for (Map.Entry<String, ?> entry : app.getSharedPreferences(DRBPreference.PREFS_FILE_NAME, Context.MODE_PRIVATE).getAll().entrySet()) {
            assertFalse(entry.getKey(), String.valueOf(entry.getValue()).contains(number));
        }
        // The CVV key must hold nothing.
        assertEquals("", DRBPreference.getInstance(app).getValue(PreferenceKeys.CC_CVV));
    }

    /** A basic wash gift for Bo Lee, paid by card, up to its confirmation screen. */
    private GiftConfirmation giftConfirmation(MenuScreen menu) {
        RecipientDetail recipient = openRecipient(menu, "Gift a Basic Wash");
        type(recipient, R.id.editText_recipient_name, "Bo Lee");
        type(recipient, R.id.editText_recipient_phone, "3125550199");
        type(recipient, R.id.editText_recipient_message, "Enjoy");
        type(recipient, R.id.editText_recipient_email, "bo@example.com");
        click(recipient, R.id.button_confirm);
        enterCard(next(EnterCardDetails.class), "4242424242424242");
        return next(GiftConfirmation.class);
    }

    /** What a confirm whose payment did not go through leaves: its sale of the shown plan, unpaid, kept for a retry. */
    private void leaveUnpaidSale(Activity confirmation) throws Exception {
        // The plan comes from the confirmation's PLAN_DETAIL extra, so the sale matches what the
        // screen shows.
        PlanModel plan = confirmation.getIntent().getParcelableExtra(IntentKeys.PLAN_DETAIL.getKey());
        String customer = DRBPreference.getInstance(app).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        // The sale is made directly on the server with that plan's slot number; storing its id as
        // SALES_ID leaves it where a retry would take it up.
        JSONObject sale = drb("PUT", "/sale", "{\"Customer\":{\"Id\":" + customer + "},\"SaleRequest\":{\"Items\":[{\"SlotNumber\":"
                + plan.getSlotNumber() + "}]}}").getJSONObject("Sale");
        DRBPreference.getInstance(app).addValue(PreferenceKeys.SALES_ID, sale.getString("Id"));
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view that is missing counts as not shown.
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
