package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.zensarel.activity.AddFunds;
import com.zensarel.activity.AddVacuumTime;
import com.zensarel.activity.EnterCardDetails;
import com.zensarel.activity.FundsConfirmation;
import com.zensarel.activity.FundsSuccess;
import com.zensarel.activity.GiftConfirmation;
import com.zensarel.activity.GiftSuccess;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.MyWallet;
import com.zensarel.activity.RecipientDetail;
import com.zensarel.activity.UpdateVacuumTime;
import com.zensarel.activity.UseVacuumTime;
import com.zensarel.activity.VacuumSuccess;
import com.zensarel.activity.VacuumTimeActivity;
import com.zensarel.activity.VacuumTimeConfirmation;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.data.preference.DRBDataSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** The wallet, vacuum-time and gift jobs: see and fill the wallet, buy and use vacuum time, gift a plan. */
public class WalletVacuumGiftJobsTest extends AppTestBase {

    @Test
    public void viewMyWallet() { // J29
        MyWallet wallet = openWallet(newCustomer());
        // A new customer has no wallet yet, so the balance reads zero and the code field shows a
        // dash instead of a prepaid code.
        assertEquals("$0.00", text(wallet, R.id.wallet_balance));
        assertEquals("-", text(wallet, R.id.bar_code_number));
        click(wallet, R.id.button_add_funds);
        next(AddFunds.class);
    }

    @Test
    public void addFundsToTheWalletByCard() throws Exception { // J30
        // "Add $25" is the visible title of the row in the funds list, not an amount that is typed
        // in.
        FundsSuccess success = addFunds(openWallet(newCustomer()), "Add $25");
        assertEquals("$0.00", text(success, R.id.existing_wallet_bal));
        assertEquals("$25.00", text(success, R.id.funds_added_amount));
        // A $25 top-up carries a $2 bonus, so the total is 0 + 25 + 2 = 27, and the server balance
        // checked below must match it.
        assertEquals("$2.00", text(success, R.id.bonus_added_amount));
        assertEquals("$27.00", text(success, R.id.total_balance_amount));
        String code = text(success, R.id.bar_code_number);
        // The barcode must be drawn before drb is asked for the balance, so that the code's sale
        // has gone through by then.
        waitForBarcode(success);
        // drb answers with JSON; a delta of 0.001 keeps the double comparison from failing on
        // rounding.
        assertEquals(27, drb("GET", "/prepaid/balance/" + code, null).getJSONObject("Prepaid").getDouble("Balance"), 0.001);

        click(success, R.id.ok_button);
        MenuScreen home = next(MenuScreen.class);
        // Home's own balance is awaited before the wallet opens again, so the wallet is opened
        // once the first top-up shows on Home.
        waitUntil("the balance on Home", () -> text(home, R.id.wallet_balance).contains("27.00"));
        // a second top-up goes to the same wallet code
        MyWallet wallet = openWallet(home);
        assertEquals("$27.00", text(wallet, R.id.wallet_balance));
        // The second top-up must reuse the first code rather than create a new wallet.
        assertEquals(code, text(wallet, R.id.bar_code_number));
        waitForBarcode(wallet);
        success = addFunds(wallet, "Add $50");
        assertEquals("$27.00", text(success, R.id.existing_wallet_bal));
        // Going by these totals, the $50 row brings a $5 bonus: 27 + 50 + 5 = 82.
        assertEquals("$82.00", text(success, R.id.total_balance_amount));
        assertEquals(code, text(success, R.id.bar_code_number));
        assertEquals(82, drb("GET", "/prepaid/balance/" + code, null).getJSONObject("Prepaid").getDouble("Balance"), 0.001);
    }

    @Test
    public void seeMyVacuumTimePackages() { // J31
        VacuumTimeActivity vacuum = openVacuumTime(newCustomer());
        // With no plan bought, the empty-state view is shown and the use button is removed from
        // the layout.
        assertEquals(View.VISIBLE, vacuum.findViewById(R.id.no_vacuum_plan).getVisibility());
        assertEquals(View.GONE, vacuum.findViewById(R.id.use_vacuum_time).getVisibility());
        click(vacuum, R.id.add_vacuum_time);
        next(AddVacuumTime.class);
    }

    @Test
    public void buyVacuumTimeByCard() throws Exception { // J32
        VacuumSuccess success = buyVacuumTime(newCustomer(), "30 Minutes Vacuum");
        assertEquals("30 Minutes Vacuum", text(success, R.id.vacuum_plan_name));
        // The 30-minute plan costs $12, and the same 12 is expected as the code's prepaid balance
        // below.
        assertEquals("$12.00", text(success, R.id.vacuum_plan_amount));
        String code = text(success, R.id.bar_code_number);
        waitForBarcode(success);
        assertEquals(12, drb("GET", "/prepaid/balance/" + code, null).getJSONObject("Prepaid").getDouble("Balance"), 0.001);
        click(success, R.id.ok_button);
        VacuumTimeActivity vacuum = openVacuumTime(next(MenuScreen.class));
        assertEquals(View.VISIBLE, vacuum.findViewById(R.id.use_vacuum_time).getVisibility());
        // screenTexts is passed as the failure message, so a failed check shows what was on the
        // screen.
        assertTrue(screenTexts(vacuum), screenTexts(vacuum).contains("30 Minutes Vacuum"));
    }

    @Test
    public void useVacuumTime() { // J33
        VacuumSuccess success = buyVacuumTime(newCustomer(), "10 Minutes Vacuum");
        String code = text(success, R.id.bar_code_number);
        click(success, R.id.ok_button);
        VacuumTimeActivity vacuum = openVacuumTime(next(MenuScreen.class));
        // Pressing use before choosing a row must bring up the select_vacuum dialog and go no
        // further.
        click(vacuum, R.id.use_vacuum_time);
        assertEquals(app.getString(R.string.select_vacuum), dialogMessage());
        dismissDialog();
        // Once a row is chosen, the same button opens UseVacuumTime with that plan and the code
        // from the purchase.
        pickRow(vacuum, R.id.recycler_view_vacuum_time, "10 Minutes Vacuum");
        click(vacuum, R.id.use_vacuum_time);
        UseVacuumTime use = next(UseVacuumTime.class);
        assertEquals("10 Minutes Vacuum", text(use, R.id.vacuum_time));
        assertEquals(code, text(use, R.id.bar_code_number));
        waitForBarcode(use);
    }

    @Test
    public void giftAPlanToARecipient() throws Exception { // J34
        RecipientDetail recipient = openRecipient(newCustomer(), "$25 Gift Card");
        type(recipient, R.id.editText_recipient_name, "Bo Lee");
        type(recipient, R.id.editText_recipient_phone, "3125550199");
        type(recipient, R.id.editText_recipient_message, "Happy birthday");
        click(recipient, R.id.button_confirm);
        enterCard(next(EnterCardDetails.class), "4111111111111111");
        GiftConfirmation confirmation = next(GiftConfirmation.class);
        assertEquals("Bo Lee", text(confirmation, R.id.text_view_recipient_name));
        click(confirmation, R.id.button_confirm);
        GiftSuccess success = next(GiftSuccess.class);
        assertEquals("$25 Gift Card", text(success, R.id.text_view_gift_name));
        assertEquals("$25.00", text(success, R.id.text_view_gift_amount));
        assertEquals("Bo Lee", text(success, R.id.text_view_recipient_name));
        // The phone typed as ten bare digits is shown as 312-555-0199, and the same formatted
        // number is the target of the SMS intent.
        assertEquals("312-555-0199", text(success, R.id.text_view_email_phone));
        assertEquals("Happy birthday", text(success, R.id.text_view_message));
        String code = text(success, R.id.bar_code_number);
        waitForBarcode(success);
        assertEquals(25, drb("GET", "/prepaid/balance/" + code, null).getJSONObject("Prepaid").getDouble("Balance"), 0.001);
        // handedOver takes the next started intent, so it must run after GiftSuccess has handed
        // the message over, and only once per intent.
        Intent sms = handedOver(success, R.string.gift_handed_to_sms);
        assertEquals("smsto:312-555-0199", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(code)
                && sms.getStringExtra("sms_body").contains("Happy birthday"));
    }

    @Test
    public void recipientEntryRules() { // J34
        RecipientDetail recipient = openRecipient(newCustomer(), "Gift a Basic Wash");
        // Each row is a view id name, the text to enter (or nothing for a button) and the string
        // name of the expected error message. The rows run in order and build on each other: the
        // email_button click stays in effect, so the later email rows check the email field.
        String[][] cases = {
                {"editText_recipient_name", "", "val_recipient_name"},
                {"editText_recipient_name", "12345", "val_recipient_name_only_numbers"},
                {"editText_recipient_phone", "", "val_recipient_phone"},
                {"editText_recipient_phone", "312555019", "val_phone_digits"},
                {"editText_recipient_message", "", "val_recipient_message"},
                {"email_button", "", "val_recipient_email"},
                {"editText_recipient_email", "bo..lee@example.com", "val_email_not_valid"},
                {"editText_recipient_email", "bo@example", "val_email_not_valid"}};
        // The three fields are filled with valid values first, so each row breaks only its own
        // field. The 9-digit phone row fails with val_phone_digits.
        type(recipient, R.id.editText_recipient_name, "Bo Lee");
        type(recipient, R.id.editText_recipient_phone, "3125550199");
        type(recipient, R.id.editText_recipient_message, "Enjoy");
        for (String[] c : cases) {
            // Ids and strings are looked up by name so the table can stay plain text.
            int id = app.getResources().getIdentifier(c[0], "id", app.getPackageName());
            // An EditText keeps its current text so it can be put back after the row; any other
            // view, here email_button, is clicked instead and left as it is.
            String before = recipient.findViewById(id) instanceof EditText ? text(recipient, id) : null;
            if (before == null) {
                click(recipient, id);
            } else {
                type(recipient, id, c[1]);
            }
            click(recipient, R.id.button_confirm);
            // The message c[0]=c[1] names the failing row.
            assertEquals(c[0] + "=" + c[1], app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())), dialogMessage());
            dismissDialog();
            // The valid value is typed back, so the next row meets only its own fault.
            if (before != null) type(recipient, id, before);
        }
        // After the loop the email mode is still on, so a valid address lets the gift go through
        // and hands it over by e-mail instead of SMS.
        type(recipient, R.id.editText_recipient_email, "bo@example.com");
        click(recipient, R.id.button_confirm);
        enterCard(next(EnterCardDetails.class), "4111111111111111");
        click(next(GiftConfirmation.class), R.id.button_confirm);
        GiftSuccess success = next(GiftSuccess.class);
        Intent mail = handedOver(success, R.string.gift_handed_to_email);
        assertEquals("mailto:bo@example.com", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(text(success, R.id.bar_code_number)) && body.contains("Enjoy"));
    }

    @Test
    public void vacuumPlanChangedAfterARefusedCardIsTheOnePaid() throws Exception { // J32
        click(openVacuumTime(newCustomer()), R.id.add_vacuum_time);
        AddVacuumTime add = next(AddVacuumTime.class);
        waitUntil("the vacuum times", () -> hasRows(add, R.id.recycler_view_vacuum_time));
        pickRow(add, R.id.recycler_view_vacuum_time, "10 Minutes Vacuum");
        click(add, R.id.next_button);
        enterCard(next(EnterCardDetails.class), "4111111111111111");
        VacuumTimeConfirmation confirmation = vacuumConfirmation();
        // The first payment is refused here. The plan is then changed on the confirmation screen
        // before paying again.
        refuseThePaymentAndMendTheCard(confirmation);
        click(confirmation, R.id.edit_vacuum_time);
        UpdateVacuumTime update = next(UpdateVacuumTime.class);
        waitUntil("the vacuum times", () -> hasRows(update, R.id.recycler_view_update_vacuum_time));
        pickRow(update, R.id.recycler_view_update_vacuum_time, "30 Minutes Vacuum");
        click(update, R.id.confirm_button);
        // UpdateVacuumTime's result is handed back to the confirmation screen, which must then
        // charge for the new plan.
        returnResult(confirmation, update);
        click(confirmation, R.id.button_confirm);
        VacuumSuccess success = next(VacuumSuccess.class);
        assertEquals("30 Minutes Vacuum", text(success, R.id.vacuum_plan_name));
        // The $12 balance is the 30-minute price, not the 10-minute plan chosen first.
        assertEquals(12, drb("GET", "/prepaid/balance/" + text(success, R.id.bar_code_number), null).getJSONObject("Prepaid").getDouble("Balance"), 0.001);
    }

    @Test
    public void vacuumTimeKeepsTheOtherPlansWhenASyncBringsOne() throws Exception { // J31
        MenuScreen menu = newCustomer();
        // The phone's own copy holds 50001 as a changed record with sync count 0.
        putRecord("VACUUM", "50001", vacuumRecord("50001", "10 Minutes Vacuum", "9000001", "5001"));
        // the customer's other phone bought more vacuum time: the sale waits in the synchronized copy
        SharedPreferences store = app.getSharedPreferences("CognitoSyncStandIn", Context.MODE_PRIVATE);
        // The key has the form Dataset.storeKey builds for the synchronized copy: "synced/", the
        // identity id, "/" and the dataset name.
        String key = "synced/" + CognitoSyncClientManager.credentialsProvider.getIdentityId() + "/VACUUM";
        // Existing synchronized entries are read first, with "{}" when there are none, so adding
        // 50002 keeps them.
        JSONObject synced = new JSONObject(store.getString(key, "{}"));
        // "v" is the value, "n" the sync count and "m" the modified flag. At synchronize, 50002 is
        // not on the phone, so it is pulled. 50001 is pushed with sync count max(0, 0) + 1 = 1, so
        // both plans must be listed.
        synced.put("50002", new JSONObject().put("v", vacuumRecord("50002", "30 Minutes Vacuum", "9000002", "5002")).put("n", 1).put("m", false));
        // commit writes at once, before the screen opens and synchronizes.
        store.edit().putString(key, synced.toString()).commit();
        String texts = screenTexts(openVacuumTime(menu));
        assertTrue(texts, texts.contains("10 Minutes Vacuum") && texts.contains("30 Minutes Vacuum"));
    }

    @Test
    public void aMalformedRecordLeavesTheWalletAndTheOtherPlansShown() throws Exception { // J29, J31
        MenuScreen menu = newCustomer();
        // Key "1" holds "{", a value the app cannot read as a record; the well-formed 50001 beside
        // it must still be shown.
        putRecord("VACUUM", "1", "{");
        putRecord("VACUUM", "50001", vacuumRecord("50001", "10 Minutes Vacuum", "9000001", "5001"));
        String texts = screenTexts(openVacuumTime(menu));
        assertTrue(texts, texts.contains("10 Minutes Vacuum"));
        putRecord("WALLET", "1", "{");
        // An unreadable wallet record leaves the wallet at $0.00 instead of stopping the screen.
        assertEquals("$0.00", text(openWallet(menu), R.id.wallet_balance));
    }

    @Test
    public void walletAndVacuumTimeShowThePhonesRecordsWhenTheSyncFails() throws Exception { // J29, J31
        MenuScreen menu = newCustomer();
        putRecord("VACUUM", "50001", vacuumRecord("50001", "10 Minutes Vacuum", "9000001", "5001"));
        // Dataset.synchronize compares its name with failingSync, so only VACUUM fails here, and
        // only WALLET after it is set again below.
        Dataset.failingSync = DRBDataSet.VACUUM.getKey();
        String texts = screenTexts(openVacuumTime(menu));
        assertTrue(texts, texts.contains("10 Minutes Vacuum"));
        Dataset.failingSync = DRBDataSet.WALLET.getKey();
        MyWallet wallet = openWallet(menu);
        assertEquals("$0.00", text(wallet, R.id.wallet_balance));
        // Even with a failed sync, the wallet still lets the customer add funds.
        click(wallet, R.id.button_add_funds);
        next(AddFunds.class);
    }

    /** A record on the phone's copy of a dataset, as the purchase screens write them. */
    private static void putRecord(String dataset, String key, String value) {
        // Dataset.put marks the record as changed and keeps its earlier sync count, or 0 if it is
        // new.
        CognitoSyncClientManager.getInstance().openOrCreateDataset(dataset).put(key, value);
    }

    /** A vacuum time sale as VacuumTimeConfirmation records it. */
    private static String vacuumRecord(String sale, String plan, String code, String slot) throws Exception {
        // The same fields are used for every plan; only the sale id, plan name, prepaid code and
        // slot vary.
        return new JSONObject().put("plan_name", plan).put("sales_id", sale).put("prepaid_code", code).put("sale_type", "vacuum")
                .put("plan_status", "PLAN_STATUS_ACTIVE").put("slot_number", slot).toString();
    }

    private VacuumTimeConfirmation vacuumConfirmation() {
        VacuumTimeConfirmation confirmation = next(VacuumTimeConfirmation.class);
        // The screen is ready once the customer's name contains "Lee"; before that, the confirm
        // button may act on a half-filled screen.
        waitUntil("the customer", () -> text(confirmation, R.id.text_view_name).contains("Lee"));
        return confirmation;
    }

    /** The message that GiftSuccess gave the phone's e-mail or SMS app, and the screen's header. */
    private Intent handedOver(GiftSuccess success, int header) {
        // getNextStartedActivity removes the intent from Robolectric's queue of started
        // activities, so a second call would not return it again.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The header names the channel used, SMS or e-mail, and must match the intent.
        assertEquals(app.getString(header), text(success, R.id.text_view_gift_header));
        return intent;
    }

    private MyWallet openWallet(MenuScreen menu) {
        click(menu, R.id.my_wallet);
        MyWallet wallet = next(MyWallet.class);
        // The balance text is empty until the wallet has loaded, so a non-empty text means it is
        // ready.
        waitUntil("the wallet", () -> text(wallet, R.id.wallet_balance).length() > 0);
        return wallet;
    }

    private FundsSuccess addFunds(MyWallet wallet, String fund) {
        click(wallet, R.id.button_add_funds);
        AddFunds funds = next(AddFunds.class);
        waitUntil("the funds", () -> hasRows(funds, R.id.recycler_view_add_funds));
        pickRow(funds, R.id.recycler_view_add_funds, fund);
        click(funds, R.id.next_button);
        enterCard(next(EnterCardDetails.class), "4111111111111111");
        FundsConfirmation confirmation = next(FundsConfirmation.class);
        // A click on a view with no listener does nothing, so the test waits until the confirm
        // button has one.
        waitUntil("the confirmation", () -> confirmation.findViewById(R.id.button_confirm).hasOnClickListeners());
        click(confirmation, R.id.button_confirm);
        return next(FundsSuccess.class);
    }

    private VacuumTimeActivity openVacuumTime(MenuScreen menu) {
        Toolbar toolbar = menu.findViewById(R.id.common_tool_bar);
        // The menu item must be visible, not just present, before it is run.
        assertTrue("vacuum time in the menu", toolbar.getMenu().findItem(R.id.menu_vacuum_time).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menu_vacuum_time, 0);
        VacuumTimeActivity vacuum = next(VacuumTimeActivity.class);
        // A listener on add_vacuum_time is taken as the sign that the packages have loaded.
        waitUntil("the packages", () -> vacuum.findViewById(R.id.add_vacuum_time).hasOnClickListeners());
        return vacuum;
    }

    private VacuumSuccess buyVacuumTime(MenuScreen menu, String title) {
        click(openVacuumTime(menu), R.id.add_vacuum_time);
        AddVacuumTime add = next(AddVacuumTime.class);
        waitUntil("the vacuum times", () -> hasRows(add, R.id.recycler_view_vacuum_time));
        pickRow(add, R.id.recycler_view_vacuum_time, title);
        click(add, R.id.next_button);
        enterCard(next(EnterCardDetails.class), "4111111111111111");
        VacuumTimeConfirmation confirmation = next(VacuumTimeConfirmation.class);
        waitUntil("the customer", () -> text(confirmation, R.id.text_view_name).contains("Lee"));
        click(confirmation, R.id.button_confirm);
        return next(VacuumSuccess.class);
    }

    @Test
    public void giftsHideTheProgressBarWhenTheItemsAreUnreadable() throws Exception { // J34
        MenuScreen menu = newCustomer();
        waitUntil("Home's no-plan text", () -> screenTexts(menu).contains("You don't have a plan yet."));
        // answer returns a counter of the requests made to /drb/items. Here the request gets
        // status 200 with a body that is not JSON.
        AtomicInteger asked = answer("/drb/items", 200, "Service Unavailable");
        ((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabByTag("GIFT");
        idle();
        // The progress bar is checked only after the items have been answered, so the unreadable
        // answer is what must hide it.
        waitUntil("the items answer", () -> asked.get() > 0);
        waitUntil("the progress bar hidden", () -> !progressShown());
    }

    @Test
    public void giftsLeftBeforeTheirItemsAnswer() throws Exception { // J34
        MenuScreen menu = newCustomer();
        AtomicInteger asked = answer("/drb/items", 200, "{\"Items\":[]}");
        ((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabByTag("GIFT");
        FragmentManager fragments = menu.getSupportFragmentManager();
        // Pending transactions are run first so the GIFT fragment can be found before it is
        // removed.
        fragments.executePendingTransactions();
        // commitNow removes the fragment at once, while its items request is still waiting for an
        // answer.
        fragments.beginTransaction().remove(fragments.findFragmentByTag("GIFT")).commitNow();
        waitUntil("the items answer", () -> asked.get() > 0);
        // About 25 × 20 ms of idling lets the late answer reach the main thread; the test passes
        // if nothing throws.
        for (int i = 0; i < 25; i++) {
            // the answer reaches the main thread after the screen is gone
            Thread.sleep(20);
            idle();
        }
    }

    private void waitForBarcode(Activity screen) {
        ImageView barcode = screen.findViewById(R.id.barcode_image);
        // The image holds some other drawable, or none, until the barcode bitmap is set.
        waitUntil("the barcode", () -> barcode.getDrawable() instanceof BitmapDrawable);
        assertNotNull("a barcode bitmap", ((BitmapDrawable) barcode.getDrawable()).getBitmap());
    }

    /** The message of the dialog on top, "" if none is showing. */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed still counts as the latest one, so isShowing is
        // checked. A dialog without a dialog_message view also gives "".
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_message);
        return message == null ? "" : message.getText().toString();
    }
}
