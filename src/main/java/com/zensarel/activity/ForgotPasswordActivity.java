/*
 * Runs a two-step password reset against the user pool that AppHelper supplies. In step one the
 * user enters an email, and the pool is asked to start a reset for that user. In step two the user
 * enters the emailed code and a new password, and these go to the continuation that the pool
 * returned. One click listener handles the back image and both buttons, and the step field decides
 * which checks validateField runs and what back does. The handler's getResetCode callback stores
 * the continuation and switches the screen to step two. Each handler callback hides the progress
 * bar shown before the request.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ForgotPasswordActivity extends AppCompatActivity {

    private ImageView imageViewBack;
    private LinearLayout layoutStep1;
    private ScrollView layoutStep2;
    private TextView circle_1;
    private TextView circle_2;
    private EditText email_edit_text, code, newPassword, confirmPassword;
    private TextView button_next;
    private String strEmail, strCode, strNewPassword, strConfirmPassword;
    /**
     * Stays null until getResetCode stores the continuation from the pool. Step-two submission
     * calls methods on it, so it must only happen after step one has succeeded.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation = null;
    private TextView button_change_password;
    /**
     * A value of 1 means email entry and 2 means code and password entry. The button clicks, the
     * handler's getResetCode callback and onBack all set it.
     */
    private int step = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that its interceptors can act on views inflated
        // by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // Initialises AppHelper with the application context before any click can reach
        // AppHelper.getPool() in validateField.
        AppHelper.init(getApplicationContext());
        initView();
    }

    private void initView() {
        imageViewBack = (ImageView) findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listener);

        layoutStep1 = (LinearLayout) findViewById(R.id.layoutStep1);
        layoutStep2 = (ScrollView) findViewById(R.id.layoutStep2);

        circle_1 = (TextView) findViewById(R.id.circle_1);
        circle_2 = (TextView) findViewById(R.id.circle_2);

        email_edit_text = (EditText) findViewById(R.id.email_edit_text);

        code = (EditText) findViewById(R.id.code);
        button_next = (TextView) findViewById(R.id.button_next);
        button_next.setOnClickListener(listener);

        button_change_password = (TextView) findViewById(R.id.button_change_password);
        button_change_password.setOnClickListener(listener);

        newPassword = (EditText) findViewById(R.id.new_password);
        confirmPassword = (EditText) findViewById(R.id.conform_password);

        // The screen always opens on step one.
        step1Visible();
    }


    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    onBack();
                    break;
                case R.id.button_next:
                    // The step comes from the button that was pressed, not from the layout on
                    // screen, so validateField checks the fields that belong to that button.
                    step = 1;
                    validateField();
                    break;
                case R.id.button_change_password:
                    step = 2;
                    validateField();
                    break;
            }

        }
    };

    /**
     * On step one this closes the activity. On step two it clears the code and both password
     * fields and returns to step one, keeping the typed email and the stored continuation.
     */
    private void onBack() {
        if (step == 1) {
            finish();
        } else if (step == 2) {
            code.setText("");
            confirmPassword.setText("");
            newPassword.setText("");
            step = 1;
            step1Visible();
        }
    }

    /**
     * Fills the first indicator circle with white text and outlines the second. The step-two
     * layout is set to GONE so it takes no space.
     */
    private void step1Visible() {
        circle_1.setBackgroundResource(R.drawable.primary_color_fill_rounded);
        circle_2.setBackgroundResource(R.drawable.primary_color_bordor_rounded);
        circle_1.setTextColor(getResources().getColor(R.color.white));
        circle_2.setTextColor(getResources().getColor(R.color.colorPrimary));
        layoutStep1.setVisibility(View.VISIBLE);
        layoutStep2.setVisibility(View.GONE);
    }

    /**
     * Mirror of step1Visible: the second circle is filled, the first is outlined, and only the
     * step-two layout shows.
     */
    private void step2Visible() {
        circle_1.setBackgroundResource(R.drawable.primary_color_bordor_rounded);
        circle_2.setBackgroundResource(R.drawable.primary_color_fill_rounded);
        circle_1.setTextColor(getResources().getColor(R.color.colorPrimary));
        circle_2.setTextColor(getResources().getColor(R.color.white));
        layoutStep1.setVisibility(View.GONE);
        layoutStep2.setVisibility(View.VISIBLE);
    }

    /**
     * Routes the hardware back key through onBack, so on step two it returns to step one instead
     * of closing the screen.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }


    /**
     * The checks run in order, and the first failure shows a validation dialog and stops. A
     * network request is made only when every check passes and a connection is available.
     */
    private void validateField() {
        if (step == 1) {
            strEmail = email_edit_text.getText().toString();
            if (strEmail.equals("")) {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email), false);
            } else if (HelperMethods.checkEmailManually(strEmail)) {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email_not_valid), false);
            } else if (!HelperMethods.isEmailValid(strEmail)) {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email_not_valid), false);
            } else {
                String[] split = strEmail.split("@");
                strEmail = split[0] + "@" + split[1].toLowerCase();
                if (CheckInternet.isInternetOn(ForgotPasswordActivity.this)) {
                    CustomProgressBar.showProgressBar(this, false);
                    // The request runs in the background, and its outcome arrives through
                    // forgotPasswordHandler, which hides the progress bar shown just above.
                    AppHelper.getPool().getUser(strEmail).forgotPasswordInBackground(forgotPasswordHandler);
                } else {
                    DialogConstant.showInternetNotWorking(this);
                }
            }
        } else if (step == 2) {
            strCode = code.getText().toString();
            strNewPassword = newPassword.getText().toString();
            strConfirmPassword = confirmPassword.getText().toString();
            if (strCode.equals("")) {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_code), false);
            } else if (strNewPassword.equals("")) {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_password), false);
            } else if (strConfirmPassword.equals("")) {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_confirm_password), false);
            } else if (!strConfirmPassword.equals(strNewPassword)) {
                DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_match_confirm_password), false);
            } else if (strNewPassword != null && strCode != null) {
                if (CheckInternet.isInternetOn(this)) {
                    CustomProgressBar.showProgressBar(this, false);
                    // The password and code are set on the stored continuation before continueTask
                    // sends them. The result comes back in onSuccess or onFailure.
                    forgotPasswordContinuation.setPassword(strNewPassword);
                    forgotPasswordContinuation.setVerificationCode(strCode);
                    forgotPasswordContinuation.continueTask();
                } else {
                    DialogConstant.showInternetNotWorking(this);
                }
            }
        }
    }

    ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            CustomProgressBar.hideProgressBar();
            // Reports success with a dialog whose final flag is true. Validation errors pass false
            // instead.
            DialogConstant.showValidationMessage(ForgotPasswordActivity.this, getResources().getString(R.string.password_changed_success), true);
        }

        @Override
        public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation) {
            CustomProgressBar.hideProgressBar();
            // Keeps the continuation for the step-two submission, and sets step to 2 so that back
            // clears the step-two fields.
            ForgotPasswordActivity.this.forgotPasswordContinuation = forgotPasswordContinuation;
            step = 2;
            step2Visible();

        }

        @Override
        public void onFailure(Exception e) {
            CustomProgressBar.hideProgressBar();
            // A user that doesn't exist gets a fixed message. Every other exception is turned into
            // text by AppHelper.formatException.
            if (e instanceof UserNotFoundException) {
                DialogConstant.showMessageFromServer(ForgotPasswordActivity.this, getResources().getString(R.string.email_not_associated));
            } else {
                DialogConstant.showMessageFromServer(ForgotPasswordActivity.this, AppHelper.formatException(e));
            }
        }
    };

}
