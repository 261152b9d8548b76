/*
 * Collects a recipient's name, either a phone number or an email address, and a message, then
 * returns them to the calling screen or forwards them with the plan to EnterCardDetails. onCreate
 * reads the customer id from preferences, then the intent extras, then builds the views. That
 * order matters because initViews reads comingFor and, in edit mode, the prefilled recipient
 * values. The phone and email radio rows share the strSelected field. It decides which input is
 * visible, which checks validateFields runs and which channel is reported onward. A text watcher
 * keeps the phone field in dash-separated groups, and the phone length check depends on that
 * format.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class RecipientDetail extends AppCompatActivity {
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView headerTitle, textRecipient, recipientType, phoneText, emailText, button_confirm;
    private RelativeLayout phoneButton, emailButton;
    private ImageView imagePhoneSelected, imageEmailSelected;
    private EditText editText_recipient_name, editText_recipient_phone, editText_recipient_email,
            editText_recipient_message;
    //Object
    private PlanModel planModel;
    // String
    private String strCustomerId, comingFor, strRecipientName, strRecipientEmail, strRecipientPhone,
            strRecipientMessage, strSelected = "PHONE";

    public RecipientDetail() {
    }

    /**
     * Wrapping the base context with ViewPump lets its interceptors act on the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient_detail);
        getPref();
        getValuesFromIntent();
        initViews();
    }

    private void initViews() {
        toolBar = findViewById(R.id.toolBar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenerForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenerForTheScreen);
        headerTitle = toolBar.findViewById(R.id.header_title);
        // comingFor separates edit mode from new entry. The header, the section title and the
        // confirm button label all switch on it.
        if (comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey())) {
            headerTitle.setText(getResources().getString(R.string.edit_recipient_detail));
        } else {
            headerTitle.setText(getResources().getString(R.string.recipient_detail));
        }
        textRecipient = findViewById(R.id.text_recipient);
        if (comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey())) {
            textRecipient.setText(getResources().getString(R.string.edit_recipient_detail));
        } else {
            textRecipient.setText(getResources().getString(R.string.recipient_detail));
        }

        phoneButton = findViewById(R.id.phone_button);
        imagePhoneSelected = findViewById(R.id.image_phone_selected);
        // The phone radio is checked directly here to match the default strSelected, without
        // calling setPhoneSelected.
        imagePhoneSelected.setImageResource(R.drawable.ic_radio_button_checked);
        recipientType = findViewById(R.id.recipient_type);
        phoneText = findViewById(R.id.phone_text);
        phoneButton.setOnClickListener(listenerForTheScreen);
        button_confirm = findViewById(R.id.button_confirm);
        if (comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey())) {
            button_confirm.setText(getResources().getString(R.string.button_confirm));
        } else {
            button_confirm.setText(getResources().getString(R.string.button_next));
        }
        button_confirm.setOnClickListener(listenerForTheScreen);

        emailButton = findViewById(R.id.email_button);
        imageEmailSelected = findViewById(R.id.image_email_selected);
        imageEmailSelected.setImageResource(R.drawable.ic_radio_button_unchecked);
        emailText = findViewById(R.id.email_text);
        emailButton.setOnClickListener(listenerForTheScreen);

        editText_recipient_name = findViewById(R.id.editText_recipient_name);
        editText_recipient_phone = findViewById(R.id.editText_recipient_phone);
        editText_recipient_email = findViewById(R.id.editText_recipient_email);
        editText_recipient_message = findViewById(R.id.editText_recipient_message);
        // The raw input type sets plain text for the keyboard, and together with the done action
        // this gives the message field a Done key.
        editText_recipient_message.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText_recipient_message.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // In edit mode only the selected channel's field is prefilled. A selection value other
        // than "PHONE" or "EMAIL" leaves both inputs empty and the layout's own visibility in
        // place.
        if (comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey())) {
            editText_recipient_name.setText(strRecipientName);
            editText_recipient_message.setText(strRecipientMessage);
            if (strSelected.equals("PHONE")) {
                setPhoneSelected();
                editText_recipient_phone.setText(strRecipientPhone);
            } else if (strSelected.equals("EMAIL")) {
                setEmailSelected();
                editText_recipient_email.setText(strRecipientEmail);
            }
        }


        // None of the three overrides calls super, so the base class's own formatting does not run
        // and only the grouping in afterTextChanged applies.
        editText_recipient_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            //formats the typed digits as xxx-xxx-xxxx
            private boolean backspacingFlag = false;
            // Guards against re-entry: setText below fires afterTextChanged again, and that nested
            // call only clears the flag instead of formatting a second time.
            private boolean editedFlag = false;
            // Number of characters between the cursor and the end of the text, taken before the
            // edit so the cursor can be put back at the same distance after reformatting.
            private int cursorComplement;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //remember the cursor distance from the end and whether characters are being removed
                cursorComplement = s.length() - editText_recipient_phone.getSelectionStart();
                backspacingFlag = false;
                // count > after means more characters are removed than inserted. Formatting is
                // then skipped, so a backspaced dash does not reappear.
                if (count > after) {
                    backspacingFlag = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //get the "current" string
                String string = s.toString();
                //replacing everything but digits
                String phone = string.replaceAll("[^\\d]", "");
                if (!editedFlag) {
                    // The digits are regrouped from scratch on each change. Typing a seventh digit
                    // into "123-456-" gives digits "1234567" and text "123-456-7". Exactly six
                    // digits give "123-456-" with a trailing dash, and three to five digits give
                    // "123-" plus the rest.
                    if (phone.length() >= 6 && !backspacingFlag) {
                        editedFlag = true;
                        editText_recipient_phone.setText(phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6));
                        // cursorComplement was measured on the old text, so subtracting it from
                        // the new length keeps the cursor the same number of characters from the
                        // end.
                        editText_recipient_phone.setSelection(editText_recipient_phone.getText().length()
                                - cursorComplement);
                    } else if (phone.length() >= 3 && !backspacingFlag) {
                        editedFlag = true;
                        editText_recipient_phone.setText(phone.substring(0, 3) + "-" + phone.substring(3));
                        editText_recipient_phone.setSelection(editText_recipient_phone.getText().length()
                                - cursorComplement);
                    }
                } else {
                    editedFlag = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * The customer id comes from the app's preference store when the screen is created.
     */
    private void getPref() {
        strCustomerId = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID);
    }

    public void getValuesFromIntent() {
        if (getIntent() != null) {
            // In edit mode the five recipient extras are read. Otherwise the plan is read as a
            // Parcelable so moveToCardScreen can forward it.
            comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
            if (comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey())) {
                strRecipientName = getIntent().getStringExtra(IntentKeys.RECIPIENT_NAME.getKey());
                strRecipientEmail = getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
                strRecipientPhone = getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey());
                strRecipientMessage = getIntent().getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
                strSelected = getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey());
            } else {
                planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            }
        }
    }

    /**
     * A single listener serves the toolbar's home and back icons, both radio rows and the confirm
     * button, and dispatches on the view id.
     */
    View.OnClickListener listenerForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(RecipientDetail.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.phone_button:
                    setPhoneSelected();
                    break;
                case R.id.email_button:
                    setEmailSelected();
                    break;
                case R.id.button_confirm:
                    validateFields();
                    break;
            }
        }
    };

    /**
     * Switches to the phone channel: it shows only the phone input, sets the prompt text and swaps
     * the radio icons. The hidden email input keeps whatever it holds.
     */
    private void setPhoneSelected() {
        strSelected = "PHONE";
        recipientType.setText(getResources().getString(R.string.recipient_mobile_confirmation));
        editText_recipient_email.setVisibility(View.GONE);
        editText_recipient_phone.setVisibility(View.VISIBLE);
        imagePhoneSelected.setImageResource(R.drawable.ic_radio_button_checked);
        imageEmailSelected.setImageResource(R.drawable.ic_radio_button_unchecked);
    }

    /**
     * Mirror of setPhoneSelected for the email channel.
     */
    private void setEmailSelected() {
        strSelected = "EMAIL";
        recipientType.setText(getResources().getString(R.string.recipient_email_confirmation));
        editText_recipient_email.setVisibility(View.VISIBLE);
        editText_recipient_phone.setVisibility(View.GONE);
        imagePhoneSelected.setImageResource(R.drawable.ic_radio_button_unchecked);
        imageEmailSelected.setImageResource(R.drawable.ic_radio_button_checked);
    }

    /**
     * The checks run in a fixed order (name, then the selected channel's field, then the message).
     * Each stops at the first failure and shows its own message through DialogConstant.
     */
    private void validateFields() {
        strRecipientName = editText_recipient_name.getText().toString().trim();
        // The name and message are trimmed and inner whitespace runs are collapsed to one space,
        // so "  Ann   Lee " becomes "Ann Lee". The phone text is taken as shown, dashes included.
        strRecipientName = strRecipientName.replaceAll("\\s+", " ");
        strRecipientPhone = editText_recipient_phone.getText().toString();
        strRecipientEmail = editText_recipient_email.getText().toString().trim();
        strRecipientMessage = editText_recipient_message.getText().toString().trim();
        strRecipientMessage = strRecipientMessage.replaceAll("\\s+", " ");
        if (strRecipientName.equals("")) {
            DialogConstant.showValidationMessage(RecipientDetail.this, getResources().getString(R.string.val_recipient_name), false);
            return;
        } else if (strRecipientName.matches("[0-9]+")) {
            DialogConstant.showValidationMessage(RecipientDetail.this, getResources().getString(R.string
                    .val_recipient_name_only_numbers), false);
            return;
        }
        if (strSelected.equals("PHONE")) {
            if (strRecipientPhone.equals("")) {
                DialogConstant.showValidationMessage(RecipientDetail.this, getResources().getString(R.string
                        .val_recipient_phone), false);
                return;
            } else if (strRecipientPhone.length() < 12) {
                DialogConstant.showValidationMessage(RecipientDetail.this, getResources().getString(R.string.val_phone_digits), false);
                return;
            }
        }
        if (strSelected.equals("EMAIL")) {
            if (strRecipientEmail.equals("")) {
                DialogConstant.showValidationMessage(RecipientDetail.this, getResources().getString(R.string
                        .val_recipient_email), false);
                return;
            } else if (HelperMethods.checkEmailManually(strRecipientEmail)) {
                DialogConstant.showValidationMessage(RecipientDetail.this, getResources().getString(R.string
                        .val_email_not_valid), false);
                return;
            } else if (!HelperMethods.isEmailValid(strRecipientEmail)) {
                DialogConstant.showValidationMessage(RecipientDetail.this, getResources().getString(R.string
                        .val_email_not_valid), false);
                return;
            }
        }
        if (strRecipientMessage.equals("")) {
            DialogConstant.showValidationMessage(RecipientDetail.this, getResources().getString(R.string
                    .val_recipient_message), false);
            return;
        }

        // Edit mode returns all five values with RES_CODE_FOR_EDIT_RECIPIENT and closes. Phone and
        // email are both sent whichever channel is selected, and RECIPIENT_SELECTED tells the
        // caller which one applies.
        if (comingFor.equals(IntentKeys.EDIT_RECIPIENT_DETAIL.getKey())) {
            Intent intent = new Intent();
            intent.putExtra(IntentKeys.RECIPIENT_NAME.getKey(), strRecipientName);
            intent.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(), strRecipientEmail);
            intent.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(), strRecipientPhone);
            intent.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(), strRecipientMessage);
            intent.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(), strSelected);
            setResult(Constants.RES_CODE_FOR_EDIT_RECIPIENT, intent);
            finish();
        } else {
            moveToCardScreen();
        }
    }

    /**
     * Forwards comingFor, the plan and the recipient values to EnterCardDetails. This screen is
     * not finished, so it stays on the back stack beneath the card screen.
     */
    private void moveToCardScreen() {
        Intent intent = new Intent(RecipientDetail.this, EnterCardDetails.class);
        intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
        intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
        intent.putExtra(IntentKeys.RECIPIENT_NAME.getKey(), strRecipientName);
        intent.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(), strRecipientEmail);
        intent.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(), strRecipientPhone);
        intent.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(), strRecipientMessage);
        intent.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(), strSelected);
        startActivity(intent);
    }
}
