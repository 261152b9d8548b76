/*
 * Robolectric tests that walk the profile screens the way a user does. A customer is signed up or
 * created, My Info is opened from the menu toolbar and its fields are checked, then the update
 * screen is filled in and confirmed. The result is checked twice: on screen after My Info reloads,
 * and on the customer record read back through drb. Each update test must open My Info first,
 * because openUpdate starts from its edit link. Every wait polls screen or dialog state, since the
 * screens fill in their data after they open.
 */
package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zensarel.activity.AboutUsActivity;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.MyInfoActivity;
import com.zensarel.activity.MyInfoUpdateActivity;
import com.zensarel.activity.SignUpActivity;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The profile jobs: see and edit my info, about us. */
public class ProfileJobsTest extends AppTestBase {

    @Test
    public void viewAndEditMyInfo() throws Exception { // J35
        // The country is picked on the sign-up screen before the profile is completed, so My Info
        // is expected to show "USA".
        SignUpActivity profile = profile();
        pickFromSelectState(profile, R.id.select_country, "USA");
        // completeProfile hands back a MenuScreen, and openMyInfo starts from that menu.
        MyInfoActivity info = openMyInfo(completeProfile(profile, null));
        assertEquals("USA", text(info, R.id.textView_country));
        assertEquals("Ann Lee", text(info, R.id.textView_name));
        assertEquals("1 Main St", text(info, R.id.textView_address));
        // The phone number is shown with dashes here, while the server record keeps digits only
        // ("3125550142", checked at the end of this test).
        assertEquals("312-555-0142", text(info, R.id.textView_phone));
        assertEquals("ann@example.com", text(info, R.id.textView_email));
        assertEquals("Chicago", text(info, R.id.textView_city));
        assertEquals("IL", text(info, R.id.textView_state));
        assertEquals("60601", text(info, R.id.textView_zip_code));

        // Only the last name, address, city and zip are changed; first name, phone and e-mail keep
        // their values, so the record should still carry them.
        MyInfoUpdateActivity update = openUpdate(info);
        type(update, R.id.editText_last_name, "Leeds");
        type(update, R.id.editText_address1, "5 Oak Ave");
        type(update, R.id.editText_city, "Evanston");
        type(update, R.id.editText_zip_code_us, "60201");
        click(update, R.id.button_confirm);
        // Confirming leads to a dialog whose text must become the success_update string before the
        // test goes on.
        waitUntil("the update", () -> dialogMessage().equals(app.getString(R.string.success_update)));
        dialogButton(R.id.button_ok);
        // Moves the clock on 200 ms after OK is pressed, before the update screen's result is
        // handed back.
        advance(200);
        // Returning the result makes My Info load its data again, and that new data arrives later,
        // so the next line waits for the city to change.
        returnResult(info, update);
        waitUntil("the new info", () -> text(info, R.id.textView_city).equals("Evanston"));
        assertEquals("Ann Leeds", text(info, R.id.textView_name));
        assertEquals("5 Oak Ave", text(info, R.id.textView_address));
        assertEquals("60201", text(info, R.id.textView_zip_code));

        // The record is looked up by the stored customer code plus the new last name, so it is
        // found only if the change reached the server. SearchName is the last name upper-cased, a
        // comma, then the first name: "LEEDS,ANN".
        JSONObject customer = drb("GET", "/customer/" + DRBPreference.getInstance(app).getValue(PreferenceKeys.CUSTOMER_CODE_KEY) + "/Leeds", null).optJSONObject("Customer");
        assertEquals("Evanston", customer.getString("City"));
        assertEquals("LEEDS,ANN", customer.getString("SearchName"));
        assertEquals("3125550142", customer.getString("PrimaryPhone"));
    }

    @Test
    public void myInfoEditingRules() { // J35
        MyInfoUpdateActivity update = openUpdate(openMyInfo(newCustomer()));
        // Each row gives a view id name, the value to type, and the string resource name of the
        // dialog message that is expected. For example, a four-digit zip "6060" must bring up
        // val_zip_length.
        String[][] cases = {
                {"editText_first_name", "", "val_first_name"},
                {"editText_first_name", "123", "val_first_name_only_numbers"},
                {"editText_last_name", "", "val_last_name"},
                {"editText_last_name", "42", "val_last_name_only_numbers"},
                {"editText_address1", "", "val_address1"},
                {"editText_city", "", "val_city"},
                {"editText_zip_code_us", "", "val_zip"},
                {"editText_zip_code_us", "6060", "val_zip_length"},
                {"editText_zip_code_us", "606a1", "valid_zipcode"},
                {"editText_email", "", "val_email"},
                {"editText_email", "ann..lee@example.com", "val_email_not_valid"},
                {"editText_email", "ann@example", "val_email_not_valid"},
                {"editText_phone", "", "val_phone"},
                {"editText_phone", "312555014", "val_phone_digits"}};
        for (String[] c : cases) {
            // Ids are resolved by name when the test runs; a misspelled name would resolve to 0.
            int id = app.getResources().getIdentifier(c[0], "id", app.getPackageName());
            // The old value is saved and typed back after each case, so only one field is wrong at
            // a time.
            String before = text(update, id);
            type(update, id, c[1]);
            click(update, R.id.button_confirm);
            // The assertion label "field=value" names the case that failed.
            assertEquals(c[0] + "=" + c[1], app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())), dialogMessage());
            dismissDialog();
            type(update, id, before);
        }
        // a changed e-mail is sent only once the user agrees
        type(update, R.id.editText_email, "ann.lee@example.com");
        // A valid but changed e-mail brings up the email_is_edited dialog instead of being sent at
        // once.
        click(update, R.id.button_confirm);
        assertEquals(app.getString(R.string.email_is_edited), dialogMessage());
    }

    @Test
    public void readAboutUs() { // J36
        MenuScreen menu = newCustomer();
        chooseMenu(menu, R.id.menu_about_us);
        AboutUsActivity about = next(AboutUsActivity.class);
        // The version line is built from the build's version name, e.g. "Version " followed by
        // VERSION_NAME.
        assertEquals("Version " + BuildConfig.VERSION_NAME, text(about, R.id.version_text));
        WebView aboutUs = about.findViewById(R.id.about_us_text);
        // The WebView content is read from the Robolectric shadow's last loadDataWithBaseURL call.
        assertTrue(shadowOf(aboutUs).getLastLoadDataWithBaseURL().data.contains("kept cars clean in Chicago since 1998"));
        assertEquals(app.getString(R.string.about_us_problem_text), text(about, R.id.problem_text));
    }

    private MyInfoActivity openMyInfo(MenuScreen menu) {
        chooseMenu(menu, R.id.menu_my_info);
        MyInfoActivity info = next(MyInfoActivity.class);
        // The name field is empty until the info has loaded, so a non-empty name marks the screen
        // as ready.
        waitUntil("my info", () -> text(info, R.id.textView_name).length() > 0);
        return info;
    }

    private MyInfoUpdateActivity openUpdate(MyInfoActivity info) {
        click(info, R.id.text_view_edit_info);
        MyInfoUpdateActivity update = next(MyInfoUpdateActivity.class);
        // Waits until no dialog is showing, either because none has been shown or because the
        // latest one is closed, so edits are not typed under a dialog.
        waitUntil("the states", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return update;
    }

    private void chooseMenu(MenuScreen menu, int item) {
        Toolbar toolbar = menu.findViewById(R.id.common_tool_bar);
        // The item must be visible in the toolbar menu before it is triggered.
        assertTrue(toolbar.getMenu().findItem(item).isVisible());
        toolbar.getMenu().performIdentifierAction(item, 0);
        // idle() runs the action's queued work, so the started screen is recorded for next().
        idle();
    }

    /** The message of the dialog on top, "" if none is showing. */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog, a hidden dialog and a dialog without a dialog_message view all give
        // "", so callers can call equals on the result without a null check.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_message);
        return message == null ? "" : message.getText().toString();
    }
}
