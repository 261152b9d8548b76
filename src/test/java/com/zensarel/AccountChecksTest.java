/*
 * Drives the account screens through wrong inputs and checks the message each one shows. Every
 * check goes through the expect helper, which clicks a button, waits for a dialog containing the
 * expected text and closes it before the next input is typed. Each test types into fields one at a
 * time, so the order of the expected messages also pins down the order in which each screen runs
 * its checks. Sign-up, confirmation and log-in share the login screen started at the top of a
 * test, which stays alive under the later screens and is used again.
 */
package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;

import com.zensarel.activity.LoginActivity;
import com.zensarel.activity.NewSignUpActivity;
import com.zensarel.activity.SignUpActivity;
import com.zensarel.activity.UpdateCustomerRecord;
import com.zensarel.cognito.SignUpConfirm;

import org.junit.Test;

/** The rules of sign-up, confirmation and log-in: wrong inputs, each with the message shown. */
public class AccountChecksTest extends AppTestBase {

    @Test
    public void signUpRejectsWrongEmailsAndPasswords() { // J3
        // The log-in screen is kept because the second sign-up attempt starts from it again after
        // the confirm screen is left with its back button.
        LoginActivity login = startAtLogin();
        click(login, R.id.register_here);
        NewSignUpActivity signUp = next(NewSignUpActivity.class);
        // Clicking submit on an empty form is expected to report the missing e-mail first, before
        // any password message.
        expect(signUp, R.id.submit_button, app.getString(R.string.val_email));
        // Each address is expected to fail the format check: a leading dot, a dot right after the
        // @, two dots in a row, and no @ at all.
        for (String email : new String[]{".ann@example.com", "ann@.example.com", "ann..lee@example.com", "ann.example.com"}) {
            type(signUp, R.id.editText_email, email);
            expect(signUp, R.id.submit_button, app.getString(R.string.val_email_not_valid));
        }
        type(signUp, R.id.editText_email, "ann@example.com");
        // With a valid e-mail, the missing password is the next message, then the missing
        // confirmation; fields are checked in screen order.
        expect(signUp, R.id.submit_button, app.getString(R.string.val_password));
        type(signUp, R.id.editText_password, "short1!");
        expect(signUp, R.id.submit_button, app.getString(R.string.val_confirm_password));
        type(signUp, R.id.editText_confirm_password, "short1!");
        // The two fields match, yet a seven-character password with no upper-case letter still
        // gets the password rule text, so the match check alone does not let it through.
        expect(signUp, R.id.submit_button, app.getString(R.string.password_info));
        type(signUp, R.id.editText_password, "Passw0rd!");
        // A valid password whose confirmation differs only in the last character gets the mismatch
        // message.
        type(signUp, R.id.editText_confirm_password, "Passw0rd?");
        expect(signUp, R.id.submit_button, app.getString(R.string.val_match_confirm_password));
        type(signUp, R.id.editText_confirm_password, "Passw0rd!");
        // This submit succeeds and opens the confirm screen; backing out of it leaves the account
        // created but unconfirmed.
        click(signUp, R.id.submit_button);
        click(next(SignUpConfirm.class), R.id.image_view_back);
        // the same e-mail a second time
        click(login, R.id.register_here);
        NewSignUpActivity again = next(NewSignUpActivity.class);
        // Only the domain's case differs from the first sign-up, and the server is still expected
        // to answer that the user exists, so addresses are matched without regard to domain case.
        type(again, R.id.editText_email, "ann@EXAMPLE.com");
        type(again, R.id.editText_password, "Passw0rd!");
        type(again, R.id.editText_confirm_password, "Passw0rd!");
        expect(again, R.id.submit_button, "User already exists");
    }

    @Test
    public void confirmationRejectsAMissingIdOrAWrongCode() { // J4
        // signUp returns the confirm screen for a fresh account, and codeFromLog reads the code
        // that was sent for it.
        SignUpConfirm confirm = signUp(startAtLogin(), "ann@example.com", "Passw0rd!");
        String code = codeFromLog();
        // The user id is filled in, but the code is still empty, so the confirm button reports the
        // missing code.
        expect(confirm, R.id.confirm_button, app.getString(R.string.val_enter_conf_name));
        type(confirm, R.id.editTextConfirmUserId, "");
        // With the id cleared and the code still empty, the id message wins, so the id is checked
        // before the code.
        expect(confirm, R.id.confirm_button, app.getString(R.string.val_enter_user_name));
        // The resend button runs the same id check as the confirm button.
        expect(confirm, R.id.resend_confirm_req, app.getString(R.string.val_enter_user_name));
        type(confirm, R.id.editTextConfirmUserId, "bob@example.com");
        // For an unknown id the resend failure is shown as a fixed prefix followed by the server's
        // own text.
        expect(confirm, R.id.resend_confirm_req, "Confirmation code request has failed User does not exist.");
        type(confirm, R.id.editTextConfirmUserId, "ann@example.com");
        // This picks a code that cannot be the real one: if the sent code is "000000" it types
        // "111111", otherwise "000000", so the server always refuses it.
        type(confirm, R.id.editTextConfirmCode, code.equals("000000") ? "111111" : "000000");
        expect(confirm, R.id.confirm_button, "Invalid verification code provided, please try again.");
        type(confirm, R.id.editTextConfirmCode, code);
        click(confirm, R.id.confirm_button);
        // With the right code the confirm screen moves on to the customer-record screen.
        next(UpdateCustomerRecord.class);
    }

    @Test
    public void logInRejectsWrongInputsAndRetriesACapitalFirstLetter() { // J7
        LoginActivity login = startAtLogin();
        // Signing up as "Ann@..." with a capital first letter is what the last part of the test
        // relies on.
        SignUpConfirm confirm = signUp(login, "Ann@example.com", "Passw0rd!");
        type(confirm, R.id.editTextConfirmCode, codeFromLog());
        click(confirm, R.id.confirm_button);
        next(UpdateCustomerRecord.class);
        // The login screen started at the top is still alive under the later screens, so its
        // checks run on the same instance.
        expect(login, R.id.login_button, app.getString(R.string.val_email));
        // Two dots in a row, a dot just before the @, and a domain with no dot are each expected
        // to be rejected.
        for (String email : new String[]{"ann..lee@example.com", "ann.@example.com", "ann@example"}) {
            type(login, R.id.email, email);
            expect(login, R.id.login_button, app.getString(R.string.val_email_not_valid));
        }
        type(login, R.id.email, "bob@example.com");
        expect(login, R.id.login_button, app.getString(R.string.val_password));
        type(login, R.id.password, "Passw0rd!");
        // An address that passes the format check but has no account gets the generic sign-in
        // failure, not a message naming the cause.
        expect(login, R.id.login_button, app.getString(R.string.sigin_failed));
        // signed up as "Ann@...", found again when typed in lower case; no customer yet
        type(login, R.id.email, "ann@EXAMPLE.com");
        // The typed address is all lower case before the @ and has an upper-case domain, yet the
        // log-in succeeds against the "Ann@..." account.
        click(login, R.id.login_button);
        UpdateCustomerRecord record = next(UpdateCustomerRecord.class);
        // The screen receives the address as it was signed up, with the capital A, not as it was
        // typed here.
        assertEquals("Ann@example.com", record.getIntent().getStringExtra("Email"));
    }

    @Test
    public void lookUpRejectsWrongInputsAndUnknownCustomers() { // J6
        signUpAndConfirm("lee@example.com", "Passw0rd!");
        UpdateCustomerRecord record = next(UpdateCustomerRecord.class);
        // The last name is checked first; then either a bar code or card digits must be given.
        expect(record, R.id.button_look_up_customer_record, app.getString(R.string.val_last_name));
        type(record, R.id.customer_last_name, "Smith");
        expect(record, R.id.button_look_up_customer_record, app.getString(R.string.val_bar_code));
        type(record, R.id.credit_card_customer, "111");
        // Three card digits fail the check that asks for the last four digits.
        expect(record, R.id.button_look_up_customer_record, app.getString(R.string.val_last_four_digit));
        type(record, R.id.credit_card_customer, "");
        // The card field is cleared so that only the bar code, with its inner space, is used for
        // the look-up.
        type(record, R.id.bar_code_customer, "100 202");
        // A well-formed look-up that matches nobody gets the not-found message from the server's
        // answer.
        expect(record, R.id.button_look_up_customer_record, app.getString(R.string.customer_not_found));
        // The not-found dialog leaves the record screen open, so the user can correct the inputs
        // and try again.
        assertFalse(record.isFinishing());
        // Park has a club plan but no pass plan: the pass plan look-up falls back to the club plan
        type(record, R.id.customer_last_name, "Park");
        // The bar code typed above is still in its field; the look-up for Park with card digits
        // "1111" is expected to succeed.
        type(record, R.id.credit_card_customer, "1111");
        expect(record, R.id.button_look_up_customer_record, app.getString(R.string.look_up_successfull));
    }

    @Test
    public void profileRejectsWrongInputs() { // J5
        // profile() returns the profile form with nothing filled in except whatever the sign-up
        // already placed there.
        SignUpActivity profile = profile();
        type(profile, R.id.editText_plate_number, "ABC123");
        // A plate number without its state is rejected before the plate's format is checked.
        expect(profile, R.id.submit_button, app.getString(R.string.val_select_plate_state));
        pickFromSelectState(profile, R.id.select_plate_state, "Illinois");
        // A hyphen in the plate number is rejected once a state is picked.
        type(profile, R.id.editText_plate_number, "ABC-123");
        expect(profile, R.id.submit_button, app.getString(R.string.val_enter_valid_plate_number));
        type(profile, R.id.editText_plate_number, "ABC123");
        expect(profile, R.id.submit_button, app.getString(R.string.val_first_name));
        // Names made only of digits get their own messages, separate from the empty-name ones.
        type(profile, R.id.editText_first_name, "123");
        expect(profile, R.id.submit_button, app.getString(R.string.val_first_name_only_numbers));
        type(profile, R.id.editText_first_name, "Ann");
        expect(profile, R.id.submit_button, app.getString(R.string.val_last_name));
        type(profile, R.id.editText_last_name, "42");
        expect(profile, R.id.submit_button, app.getString(R.string.val_last_name_only_numbers));
        type(profile, R.id.editText_last_name, "Lee");
        // After the names come the address, the city and then the state, in that order.
        expect(profile, R.id.submit_button, app.getString(R.string.val_address1));
        type(profile, R.id.editText_address1, "1 Main St");
        expect(profile, R.id.submit_button, app.getString(R.string.val_city));
        type(profile, R.id.editText_city, "Chicago");
        expect(profile, R.id.submit_button, app.getString(R.string.val_state));
        pickFromSelectState(profile, R.id.select_state, "Illinois");
        expect(profile, R.id.submit_button, app.getString(R.string.val_zip));
        // Three digits give the length message; "60A01" has the right length but a letter, so it
        // gets the validity message instead.
        type(profile, R.id.editText_zip_code_us, "606");
        expect(profile, R.id.submit_button, app.getString(R.string.val_zip_length));
        type(profile, R.id.editText_zip_code_us, "60A01");
        expect(profile, R.id.submit_button, app.getString(R.string.valid_zipcode));
        // With a Canadian province selected, the six-digit "123456" is still rejected as a zip.
        pickFromSelectState(profile, R.id.select_state, "Ontario");
        type(profile, R.id.editText_zip_code_us, "123456");
        expect(profile, R.id.submit_button, app.getString(R.string.valid_zipcode));
        pickFromSelectState(profile, R.id.select_state, "Illinois");
        type(profile, R.id.editText_zip_code_us, "60601");
        // The e-mail is cleared here so the empty-address message can be checked.
        type(profile, R.id.editText_email, "");
        expect(profile, R.id.submit_button, app.getString(R.string.val_email));
        type(profile, R.id.editText_email, "ann.@example.com");
        expect(profile, R.id.submit_button, app.getString(R.string.val_email_not_valid));
        type(profile, R.id.editText_email, "ann@example");
        expect(profile, R.id.submit_button, app.getString(R.string.val_email_not_valid));
        type(profile, R.id.editText_email, "ann@example.com");
        expect(profile, R.id.submit_button, app.getString(R.string.val_phone));
        // Nine digits give the digit-count message; the ten-digit number that follows passes.
        type(profile, R.id.phone_number, "312555014");
        expect(profile, R.id.submit_button, app.getString(R.string.val_phone_digits));
        type(profile, R.id.phone_number, "3125550142");
        expect(profile, R.id.submit_button, app.getString(R.string.val_terms_of_service));
        ((CompoundButton) profile.findViewById(R.id.checkbox_terms_of_service)).setChecked(true);
        // The e-mail is changed from the one the account was created with, so this submit is
        // expected to bring up the edited-e-mail notice.
        type(profile, R.id.editText_email, "ann.lee@example.com");
        click(profile, R.id.submit_button);
        // The dialog's text is passed as the assertion message, so a failure shows what the dialog
        // actually said.
        assertTrue(dialogText(), dialogText().contains(app.getString(R.string.email_is_edited)));
    }

    @Test
    public void pickTheCountryOnTheProfile() { // J5
        SignUpActivity profile = profile();
        // The country picker uses the same selection helper as the state pickers.
        pickFromSelectState(profile, R.id.select_country, "Canada");
        assertEquals("Canada", text(profile, R.id.select_country));
    }

    // --- helpers -----------------------------------------------------------------------------

    /** Clicks the button and waits for the dialog with the message, then closes it. */
    private void expect(Activity activity, int button, String message) {
        // The click may open its dialog only after background work, so the text is polled rather
        // than read at once.
        click(activity, button);
        waitUntil(message, () -> dialogText().contains(message));
        // Closing the dialog means each call leaves no message open when the next input is typed.
        dismissDialog();
    }
}
