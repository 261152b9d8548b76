/*
 * These tests drive the app's screens under Robolectric through Home, the code job, wallet top-up,
 * pass and club plan purchase and licence plate registration. Each test starts from newCustomer()
 * or a sign-up, moves from screen to screen with click and next(...), and waits on the texts a
 * screen shows. It then checks those texts and also the JSON that drb(...) returns for the
 * customer or plan, values in DRBPreference and records of the synced CUSTOMER dataset. Some tests
 * first set a server answer with answer(...) or name a dataset in Dataset.failingSync, then call
 * startApp() so Home is built again under that condition. Private helpers at the end wrap the
 * steps that repeat: choosing a plan, switching tabs, entering a plate and reading stored values.
 */
package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TabHost;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.zensarel.activity.AddFunds;
import com.zensarel.activity.EnterCardDetails;
import com.zensarel.activity.FundsConfirmation;
import com.zensarel.activity.FundsSuccess;
import com.zensarel.activity.LicensePlateActivity;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.MyWallet;
import com.zensarel.activity.PlanConfirmation;
import com.zensarel.activity.PlanSuccess;
import com.zensarel.activity.SignUpActivity;
import com.zensarel.activity.UpdateCustomerRecord;
import com.zensarel.activity.UpdateSelectedPlan;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.GenerateCodeService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/** The Home tab and the plan purchase jobs: barcode, plan and credits, wallet, pass and club plans, licence plates. */
public class PlanPurchaseJobsTest extends AppTestBase {

    @Test
    public void seeBarcodePlanStatusAndWashCreditsOnHome() throws Exception { // J15
        // Home first has to show the no-plan text, which means no plan exists yet for the new
        // customer's temporary code.
        MenuScreen menu = newCustomer();
        waitUntil("the no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        JobScheduler jobs = (JobScheduler) menu.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler.getPendingJob returns null when no job has that id, so a missing job fails
        // here with an exception, and a job of another class fails the comparison.
        assertEquals(GenerateCodeService.class.getName(), jobs.getPendingJob(1002).getService().getClassName());
        // the customer joins the free wash club at the car wash's pay station
        long id = drb("GET", "/customer/W-200001/Lee", null).getJSONObject("Customer").getLong("Id");
        long sale = drb("PUT", "/sale", "{\"Customer\":{\"Id\":" + id + "},\"SaleRequest\":{\"Items\":[{\"SlotNumber\":3001}]}}")
                .getJSONObject("Sale").getLong("Id");
        drb("POST", "/sale", "{\"SaleRequest\":{\"Id\":" + sale + ",\"TenderData\":{\"TenderType\":\"IBTender\"}}}");
        // The round trip through WASH PLAN opens HOME again after the sale has been tendered, and
        // the wait below expects the plan text only on that second visit.
        openTab(menu, "WASH PLAN");
        openTab(menu, "HOME");
        waitUntil("the plan on Home", () -> screenTexts(menu).contains("Washes until your next free wash"));
        String home = screenTexts(menu);
        // Each expected string puts a label and its value on lines that follow one another. For
        // example the count 9 comes on the line after "Washes until your next free wash: ".
        assertTrue(home, home.contains("W-200001\nScan this temporary barcode"));
        assertTrue(home, home.contains("Wash credits: \n0\nExpires: \n"));
        assertTrue(home, home.contains("Washes until your next free wash: \n9"));
        // The barcode image gets its drawable after the texts appear, so it needs its own wait
        // rather than a plain assertion.
        waitUntil("the barcode", () -> ((android.widget.ImageView) menu.findViewById(R.id.barcode_image)).getDrawable() != null);
        assertFalse(home, home.contains("You don't have a plan yet."));
    }

    @Test
    public void codeJobKeepsTheCodeThatThePayStationMadePermanent() throws Exception { // J15
        newCustomer();
        // the pay station gives the customer a permanent code and keeps the temporary one as an extra
        long id = serverId("W-200001");
        // W-200001 moves to AdditionalCustomerCode and 7000123 becomes the main Code, which is
        // what the job has to pick up.
        drb("POST", "/customer", "{\"Customer\":{\"Id\":" + id + ",\"Code\":\"7000123\",\"AdditionalCustomerCode\":\"W-200001\"}}");
        ServiceController<GenerateCodeService> job = Robolectric.buildService(GenerateCodeService.class).create();
        // onHandleWork is protected and is declared on JobIntentService, so it is looked up there
        // and opened with setAccessible. invoke still dispatches to GenerateCodeService's
        // override, which runs the work directly on the test thread without the scheduler.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(job.get(), new Intent());
        // The creation type can change only after the job's server call has come back, so the test
        // waits for it rather than checking right after invoke.
        waitUntil("the permanent customer", () -> stored(PreferenceKeys.CUSTOMER_CREATION_TYPE).equals("CREATION_TYPE_PERMANENT"));
        // The code is read only after the service is destroyed, so the stored value has to outlive
        // the service.
        job.destroy();
        assertEquals("7000123", stored(PreferenceKeys.CUSTOMER_CODE_KEY));
    }

    @Test
    public void seeWalletBalanceOnHomeAndOpenWallet() throws Exception { // J16
        MenuScreen menu = newCustomer();
        waitUntil("the wallet on Home", () -> screenTexts(menu).contains("My Wallet\n$0.00"));
        click(menu, R.id.my_wallet);
        MyWallet wallet = next(MyWallet.class);
        click(wallet, R.id.button_add_funds);
        AddFunds funds = next(AddFunds.class);
        waitUntil("the amounts", () -> hasRows(funds, R.id.recycler_view_add_funds));
        // The amounts load into the list asynchronously, which is why the wait above comes before
        // the row is picked.
        pickRow(funds, R.id.recycler_view_add_funds, "Add $25");
        click(funds, R.id.next_button);
        EnterCardDetails card = next(EnterCardDetails.class);
        enterCard(card, "4111111111111111", "12", "30", "123", "60601");
        click(card, R.id.next_button);
        FundsConfirmation confirmation = next(FundsConfirmation.class);
        click(confirmation, R.id.button_confirm);
        FundsSuccess success = next(FundsSuccess.class);
        // A dialog stays open over the success screen and has to be dismissed before its OK button
        // is tapped.
        dismissDialog();
        click(success, R.id.ok_button);
        MenuScreen home = next(MenuScreen.class);
        // After a $25 top-up on a $0.00 balance, $27.00 is expected, so the Home figure is not
        // just the picked amount added to the earlier balance.
        waitUntil("the balance on Home", () -> screenTexts(home).contains("My Wallet\n$27.00"));
        click(home, R.id.my_wallet);
        MyWallet again = next(MyWallet.class);
        waitUntil("the balance in the wallet", () -> screenTexts(again).contains("Wallet balance\n$27.00"));
    }

    @Test
    public void buyMonthlyPassPlanByCard() throws Exception { // J17
        MenuScreen menu = newCustomer();
        // A pass plan needs a plate, so choosing it leads to the plate screen rather than straight
        // to card entry.
        LicensePlateActivity plate = choosePlan(menu, "Deluxe Monthly Pass", LicensePlateActivity.class);
        enterPlate(plate, "ABC123", "Illinois");
        click(plate, R.id.submit_button);
        EnterCardDetails card = next(EnterCardDetails.class);
        enterCard(card, "4111111111111111", "12", "30", "123", "60601");
        click(card, R.id.next_button);
        PlanConfirmation confirmation = next(PlanConfirmation.class);
        waitUntil("the customer", () -> screenTexts(confirmation).contains("Ann Lee\n1 Main St"));
        // The first Confirm is made with the terms box unticked and must only raise the
        // check_plan_terms dialog. Ticking the box and confirming again is what leads on to
        // PlanSuccess.
        click(confirmation, R.id.button_confirm);
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.check_plan_terms)));
        dismissDialog();
        ((CompoundButton) confirmation.findViewById(R.id.checkbox_terms)).setChecked(true);
        click(confirmation, R.id.button_confirm);
        PlanSuccess success = next(PlanSuccess.class);
        waitUntil("the charge", () -> dialogText().contains("You were charged $29.99"));
        assertTrue(screenTexts(success), screenTexts(success).contains("Deluxe Monthly Pass"));
        assertTrue(screenTexts(success), screenTexts(success).contains("Next billing date"));
        // The server names the plan "Deluxe Pass" while the app lists it as "Deluxe Monthly Pass".
        // The card is kept as x1111, the last four digits of 4111111111111111.
        JSONObject plan = drb("GET", "/passplan/" + serverId("ABC123-IL"), null).getJSONObject("PassPlan");
        assertEquals("Deluxe Pass", plan.getString("PlanName"));
        assertEquals("Current", plan.getString("PlanStatus"));
        assertEquals("x1111", plan.getString("CreditCardAccount"));
        dismissDialog();
        click(success, R.id.ok_button);
        MenuScreen home = next(MenuScreen.class);
        // Home now shows the plate code ABC123-IL, which is the plate ABC123 with the suffix IL
        // for Illinois.
        waitUntil("the plan on Home", () -> screenTexts(home).contains("ABC123-IL\nYour wash pass is active."));
        openTab(home, "MY PLAN");
        waitUntil("the plan in My Plan", () -> screenTexts(home).contains("Deluxe Monthly Pass"));
        // My Plan shows the card masked down to its last four digits.
        assertTrue(screenTexts(home), screenTexts(home).contains("XXXX-XXXX-XXXX-1111"));
    }

    @Test
    public void getFreeClubPlan() throws Exception { // J18
        // The free club plan still asks for a plate, but submitting it skips card entry and goes
        // straight to confirmation.
        LicensePlateActivity plate = choosePlan(newCustomer(), "Wash Club", LicensePlateActivity.class);
        enterPlate(plate, "ABC123", "Illinois");
        click(plate, R.id.submit_button);
        PlanConfirmation confirmation = next(PlanConfirmation.class);
        waitUntil("the customer", () -> screenTexts(confirmation).contains("Ann Lee"));
        // With no charge, both the card block and the terms box stay hidden, so a single Confirm
        // is enough.
        assertFalse(confirmation.findViewById(R.id.credit_card_layout).isShown());
        assertFalse(confirmation.findViewById(R.id.checkbox_terms).isShown());
        click(confirmation, R.id.button_confirm);
        PlanSuccess success = next(PlanSuccess.class);
        waitUntil("the charge", () -> dialogText().contains("You were charged $0.00"));
        assertTrue(screenTexts(success), screenTexts(success).contains("Wash Club\nFree to join"));
        // A free club plan has no billing date, so that label must be absent.
        assertFalse(screenTexts(success), screenTexts(success).contains("Next billing date"));
        JSONObject plan = drb("GET", "/clubplan/" + serverId("ABC123-IL"), null).getJSONObject("ClubPlan");
        assertEquals("Wash Club", plan.getString("PlanName"));
        assertEquals("Active", plan.getString("Status"));
    }

    @Test
    public void buyPaidClubPlanByCard() throws Exception { // J19
        LicensePlateActivity plate = choosePlan(newCustomer(), "Premium Wash Club", LicensePlateActivity.class);
        enterPlate(plate, "ABC123", "Illinois");
        click(plate, R.id.submit_button);
        EnterCardDetails card = next(EnterCardDetails.class);
        // Expiry month 11 and year 29 come back on the confirmation as "11/29", under the card
        // masked to 4444.
        enterCard(card, "5555555555554444", "11", "29", "321", "60601");
        click(card, R.id.next_button);
        PlanConfirmation confirmation = next(PlanConfirmation.class);
        waitUntil("the customer", () -> screenTexts(confirmation).contains("Ann Lee"));
        assertTrue(screenTexts(confirmation), screenTexts(confirmation).contains("XXXX-XXXX-XXXX-4444\n11/29"));
        // Unlike the pass plan, the paid club plan shows no terms box, so the first Confirm goes
        // straight through.
        assertFalse(confirmation.findViewById(R.id.checkbox_terms).isShown());
        click(confirmation, R.id.button_confirm);
        PlanSuccess success = next(PlanSuccess.class);
        waitUntil("the charge", () -> dialogText().contains("You were charged $24.99"));
        assertTrue(screenTexts(success), screenTexts(success).contains("Premium Wash Club"));
        JSONObject plan = drb("GET", "/clubplan/" + serverId("ABC123-IL"), null).getJSONObject("ClubPlan");
        // The server's name "Premium Club" differs from the app's title "Premium Wash Club".
        assertEquals("Premium Club", plan.getString("PlanName"));
        assertEquals("Active", plan.getString("Status"));
    }

    @Test
    public void registerLicencePlate() throws Exception { // J20
        LicensePlateActivity plate = choosePlan(newCustomer(), "Deluxe Monthly Pass", LicensePlateActivity.class);
        // Reyes's plate: the server refuses it (409) and the look-up under Ann's last name finds nobody
        enterPlate(plate, "RVR123", "Illinois");
        click(plate, R.id.submit_button);
        // The refused plate ends in a dialog with the license_plate_belongs_to_another_customers
        // text.
        waitUntil("the dialog", () -> dialogText().contains(app.getString(R.string.license_plate_belongs_to_another_customers)));
        // Cancelling must leave the stored plate at the temporary code W-200001 and leave the
        // other customer's server record untouched, with its Code still 100201.
        dialogButton(R.id.button_cancel);
        assertEquals("W-200001", stored(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY));
        assertEquals("100201", drb("GET", "/customer/RVR123-IL", null).getJSONObject("Customer").getString("Code"));
        // The plate is typed in lower case but is stored and looked up as ABC123-IL, so it gets
        // upper-cased and the state suffix is added.
        enterPlate(plate, "abc123", "Illinois");
        click(plate, R.id.submit_button);
        EnterCardDetails card = next(EnterCardDetails.class);
        // The chosen plan travels to card entry as the PLAN_DETAIL parcelable extra.
        PlanModel plan = card.getIntent().getParcelableExtra(IntentKeys.PLAN_DETAIL.getKey());
        assertEquals("Deluxe Monthly Pass", plan.getTitle());
        // The server now finds the customer under the new code with the profile's name and
        // address.
        JSONObject customer = drb("GET", "/customer/ABC123-IL/Lee", null).getJSONObject("Customer");
        assertEquals("Ann", customer.getString("FirstName"));
        assertEquals("1 Main St", customer.getString("Address1"));
        // The preference and the CUSTOMER dataset must agree with the server. CUSTOMER_CODE
        // becomes ABC123-IL, CUSTOMER_ID is the server Id, and the last name is kept upper-cased
        // as LEE.
        assertEquals("ABC123-IL", stored(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY));
        assertEquals("ABC123-IL", record("CUSTOMER_CODE"));
        assertEquals(customer.getString("Id"), record("CUSTOMER_ID"));
        assertEquals("LEE", record("CUSTOMER_LAST_NAME"));
    }

    @Test
    public void plateGivenAtSignUpIsKeptAfterANewStart() throws Exception { // J20
        signUpAndConfirm("ann@example.com", "Passw0rd!");
        click(next(UpdateCustomerRecord.class), R.id.button_register_customer);
        // The plate ABC123 is given while completing the profile, so picking Wash Club goes
        // straight to PlanConfirmation with no plate screen.
        PlanConfirmation free = choosePlan(completeProfile(next(SignUpActivity.class), "ABC123"), "Wash Club", PlanConfirmation.class);
        click(free, R.id.button_confirm);
        next(PlanSuccess.class);
        // a new start of the app: the plate given at sign-up is still known, so changing the plan asks for no plate
        java.lang.reflect.Field model = LicensePlateModel.class.getDeclaredField("licensePlateModel");
        model.setAccessible(true);
        model.set(null, null);
        startApp();
        MenuScreen menu = next(MenuScreen.class);
        openTab(menu, "MY PLAN");
        waitUntil("the plan in My Plan", () -> screenTexts(menu).contains("Change Plan"));
        // Changing to the paid club plan has to lead to card entry. Reaching EnterCardDetails
        // shows that no plate was asked for.
        click(menu, R.id.button_change_plan);
        UpdateSelectedPlan change = next(UpdateSelectedPlan.class);
        waitUntil("the plans", () -> hasRows(change, R.id.recycler_view_plans));
        pickRow(change, R.id.recycler_view_plans, "Premium Wash Club");
        click(change, R.id.next_button);
        EnterCardDetails card = next(EnterCardDetails.class);
        enterCard(card, "4111111111111111", "12", "30", "123", "60601");
        click(card, R.id.next_button);
        PlanConfirmation confirmation = next(PlanConfirmation.class);
        assertTrue(screenTexts(confirmation), screenTexts(confirmation).contains("Premium Wash Club"));
    }

    @Test
    public void homeHidesItsProgressBarWhenThePassPlanAnswerIsIncompleteOrAnError() throws Exception { // J15
        MenuScreen menu = newCustomer();
        waitUntil("the no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        // an active pass plan without "Uses", one without its next recharge date, a customer unknown to the server
        MenuScreen home = homeAfterPassPlan(200, "{\"PassPlan\":{\"PlanName\":\"Deluxe Pass\",\"PlanStatus\":\"Current\",\"NextRechargeDate\":\"2030-01-01T00:00:00Z\"}}");
        assertTrue(home.findViewById(R.id.bar_code_view).isShown());
        // This answer has no NextRechargeDate. The helper's own wait is the check that the
        // progress bar goes away.
        homeAfterPassPlan(200, "{\"PassPlan\":{\"PlanName\":\"Deluxe Pass\",\"PlanStatus\":\"Current\",\"Uses\":3}}");
        // A 404 answer must also hide the bar and leave an error dialog with some text in it.
        homeAfterPassPlan(404, "{\"message\":\"Customer not found for Id 1003\"}");
        assertFalse(dialogText().isEmpty());
    }

    @Test
    public void homeShowsThePlanStateWhenTheWalletBalanceIsNotFound() throws Exception { // J16
        MenuScreen menu = newCustomer();
        waitUntil("the no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        // a wallet whose prepaid code the server does not know
        CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey()).put("50009",
                new JSONObject().put("sales_id", "50009").put("prepaid_code", "9999999").put("sale_price", "5.00").toString());
        startApp();
        MenuScreen home = next(MenuScreen.class);
        waitUntil("the no-plan text", () -> screenTexts(home).contains("You don't have a plan yet."));
        // Even though the prepaid code is not found, Home still shows the plan state and the $5.00
        // sale price stored in the wallet record.
        assertTrue(screenTexts(home), screenTexts(home).contains("My Wallet\n$5.00"));
    }

    @Test
    public void homeShowsTheStoredPlanStateWhenThePlanSyncFails() throws Exception { // J15
        MenuScreen menu = newCustomer();
        waitUntil("the no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        // Both the pass plan request and the CUSTOMER_PLAN dataset sync fail here. Home must still
        // fall back to the stored no-plan state and must not leave its progress bar up.
        answer("/drb/passplan/", 404, "{\"message\":\"Customer code W-200001 is already in use by another sale\"}");
        Dataset.failingSync = DRBDataSet.CUSTOMER_PLAN.getKey();
        startApp();
        MenuScreen home = next(MenuScreen.class);
        waitUntil("the no-plan text", () -> screenTexts(home).contains("You don't have a plan yet."));
        assertFalse(progressShown());
    }

    @Test
    public void washPlansAreListedWhenThePlanSyncFails() { // J17
        MenuScreen menu = newCustomer();
        waitUntil("the no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        // The sync failure is set up after Home has loaded, so it only affects what the WASH PLAN
        // tab does when it is opened.
        Dataset.failingSync = DRBDataSet.CUSTOMER_PLAN.getKey();
        openTab(menu, "WASH PLAN");
        waitUntil("the plans", () -> hasRows(menu, R.id.recycler_view_plans));
        waitUntil("the progress bar hidden", () -> !progressShown());
    }

    @Test
    public void washPlanSendsTheTypeOfThePlanPickedLast() { // J17, J18
        MenuScreen menu = newCustomer();
        // Deluxe Monthly Pass is picked first and leads on to the plate screen. The menu then gets
        // a second pick of Premium Wash Club.
        choosePlan(menu, "Deluxe Monthly Pass", LicensePlateActivity.class);
        pickRow(menu, R.id.recycler_view_plans, "Premium Wash Club");
        // This drains every activity started so far, so the next read returns only the activity
        // started by the Next tap below.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before this Next
        }
        click(menu, R.id.next_button);
        Intent club = shadowOf(app).getNextStartedActivity();
        // The intent must carry CLUB_PLAN as its COMING_FOR extra, the type of the plan picked
        // last, not the pass picked first.
        assertEquals(IntentKeys.CLUB_PLAN.getKey(), club.getStringExtra(IntentKeys.COMING_FOR.getKey()));
    }

    @Test
    public void washPlanLeftBeforeItsSyncAnswers() { // J17
        MenuScreen menu = newCustomer();
        ((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabByTag("WASH PLAN");
        FragmentManager fragments = menu.getSupportFragmentManager();
        // Pending transactions are run first so that the WASH PLAN fragment can be found by its
        // tag before it is removed.
        fragments.executePendingTransactions();
        fragments.beginTransaction().remove(fragments.findFragmentByTag("WASH PLAN")).commitNow();
        // Any sync answer that arrives after the fragment is gone runs during idle(). The test has
        // no assertion and passes as long as nothing throws.
        idle();
    }

    /** Starts the app again with the pass plan answered as given, and waits until Home has hidden its progress bar. */
    private MenuScreen homeAfterPassPlan(int status, String body) throws Exception {
        // The counter goes up each time the pass plan answer is served.
        AtomicInteger asked = answer("/drb/passplan/", status, body);
        startApp();
        MenuScreen home = next(MenuScreen.class);
        // Waiting for the counter makes sure the request was really made, so the progress check
        // cannot pass before Home has even asked for the plan.
        waitUntil("the pass plan answer", () -> asked.get() > 0);
        waitUntil("the progress bar hidden", () -> !progressShown());
        return home;
    }

    @Test
    public void registerLicencePlateWhileAnotherPhoneChangedARecord() throws Exception { // J20
        LicensePlateActivity plate = choosePlan(newCustomer(), "Deluxe Monthly Pass", LicensePlateActivity.class);
        // The other phone writes the same last name LEE. Registration must still go through to
        // card entry and save the new customer code.
        changedOnAnotherPhone("CUSTOMER_LAST_NAME", "LEE");
        enterPlate(plate, "abc123", "Illinois");
        click(plate, R.id.submit_button);
        next(EnterCardDetails.class);
        assertEquals("ABC123-IL", record("CUSTOMER_CODE"));
    }

    @Test
    public void registerLicencePlateWhenTheSyncFailsShowsAnError() throws Exception { // J20
        LicensePlateActivity plate = choosePlan(newCustomer(), "Deluxe Monthly Pass", LicensePlateActivity.class);
        // A different customer code written on the other phone makes the registration end in the
        // some_error_occurred dialog instead of card entry.
        changedOnAnotherPhone("CUSTOMER_CODE", "XYZ999-IL");
        enterPlate(plate, "abc123", "Illinois");
        click(plate, R.id.submit_button);
        waitUntil("the error", () -> dialogText().contains(app.getString(R.string.message_dialog_some_error_occurred)));
    }

    /** Opens the WASH PLAN tab, selects the plan with the given title, taps Next and returns the next screen. */
    private <T extends Activity> T choosePlan(MenuScreen menu, String title, Class<T> nextScreen) {
        // The plan list fills asynchronously, so the rows are waited for before a title is picked
        // from them.
        openTab(menu, "WASH PLAN");
        waitUntil("the plans", () -> hasRows(menu, R.id.recycler_view_plans));
        pickRow(menu, R.id.recycler_view_plans, title);
        click(menu, R.id.next_button);
        return next(nextScreen);
    }

    /** Taps a tab (Robolectric's TabHost keeps the indicators outside the TabWidget, so the tap goes by tag). */
    private void openTab(MenuScreen menu, String tag) {
        ((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // idle() lets the tab switch and the fragment work it starts run before the caller reads
        // the screen.
        idle();
    }

    private void enterPlate(LicensePlateActivity screen, String number, String state) {
        // The number goes into the text field, and the state is then picked by its shown name,
        // such as "Illinois".
        type(screen, R.id.editText_force_plate_number, number);
        pickFromSelectState(screen, R.id.select_plate_state, state);
    }

    private String stored(PreferenceKeys key) {
        // Reads through the app's DRBPreference singleton, so the value seen is whatever the app
        // code stored under that key.
        return DRBPreference.getInstance(app).getValue(key);
    }

    /** A value of the synced CUSTOMER dataset. */
    private static String record(String key) {
        // Records that are marked deleted are skipped. When no live record has the key, the result
        // is null.
        for (Record r : CognitoSyncClientManager.getInstance().openOrCreateDataset("CUSTOMER").getAllRecords()) {
            if (r.getKey().equals(key) && !r.isDeleted()) return r.getValue();
        }
        return null;
    }

    private long serverId(String code) throws Exception {
        // Returns the server Id of the customer found under the given code, such as W-200001 or
        // ABC123-IL.
        return drb("GET", "/customer/" + code, null).getJSONObject("Customer").getLong("Id");
    }
}
