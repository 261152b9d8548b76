/*
 * Lets a signed-in user change the account password through the Cognito user pool. The form fields
 * are checked locally first. When all of them pass and a connection exists, the pool user named by
 * the stored USERNAME preference calls changePasswordInBackground. Its handler hides the progress
 * bar and then shows either a completion dialog that closes the screen or an error message chosen
 * by the exception type.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ChangePasswordActivity extends AppCompatActivity {

    private TextView button_change_password;
    private ImageView imageViewBack;

    private EditText oldPassword;
    /**
     * The str fields hold copies of the three fields' text, read again on each validateField call.
     */
    private String strOldPassword;

    private EditText newPassword;
    private String strNewPassword;

    private EditText confirmPassword;
    private String strConfirmPassword;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        // Initialise Pool
        AppHelper.init(getApplicationContext());
        // Views and listeners are set up after AppHelper.init, so no click can reach
        // AppHelper.getPool before init has run.
        initView();
    }

    private void initView() {
        imageViewBack = findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listener);

        button_change_password = findViewById(R.id.button_change_password);
        button_change_password.setOnClickListener(listener);

        oldPassword = findViewById(R.id.oldPassword);
        newPassword = findViewById(R.id.new_password);
        confirmPassword = findViewById(R.id.conform_password);
    }

    /**
     * One listener serves both the back icon and the change button, and it dispatches on the view
     * id.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_back:
                    onBack();
                    break;
                case R.id.button_change_password:
                    validateField();
                    break;
            }
        }
    };

    private void onBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the back icon.
        onBack();
    }

    /**
     * The checks run in a fixed order and only the first failure is shown. The text is not
     * trimmed, so a single space passes the empty checks. For old "a", new "abc" and confirm
     * "abd", the message val_match_confirm_password appears. Format rules are left to the pool,
     * which reports them as InvalidParameterException.
     */
    private void validateField() {
        // Get fields
        strOldPassword = oldPassword.getText().toString();
        strNewPassword = newPassword.getText().toString();
        strConfirmPassword = confirmPassword.getText().toString();

        if (strOldPassword.equals("")) {
            DialogConstant.showValidationMessage(ChangePasswordActivity.this,
                    getResources().getString(R.string.val_old_password), false);
        } else if (strNewPassword.equals("")) {
            DialogConstant.showValidationMessage(ChangePasswordActivity.this,
                    getResources().getString(R.string.val_password), false);
        } else if (strConfirmPassword.equals("")) {
            DialogConstant.showValidationMessage(ChangePasswordActivity.this,
                    getResources().getString(R.string.val_confirm_password), false);
        } else if (!strConfirmPassword.equals(strNewPassword)) {
            DialogConstant.showValidationMessage(ChangePasswordActivity.this,
                    getResources().getString(R.string.val_match_confirm_password), false);
        } else {
            // Connectivity is checked only after all the local checks pass.
            if (CheckInternet.isInternetOn(ChangePasswordActivity.this)) {
                // Call Change Password API
                String username = DRBPreference.getInstance(this).getValue(PreferenceKeys.USERNAME);
                // The progress bar is hidden again in both onSuccess and onFailure.
                CustomProgressBar.showProgressBar(ChangePasswordActivity.this, false);
                // The pool user is looked up by the username saved in preferences, and the result
                // arrives through the GenericHandler.
                AppHelper.getPool().getUser(username).changePasswordInBackground(strOldPassword, strNewPassword,
                        new GenericHandler() {
                            @Override
                            public void onSuccess() {
                                // User password changed
                                CustomProgressBar.hideProgressBar();
                                DialogConstant.showDialogForConfirmation(ChangePasswordActivity.this,
                                        getResources().getString(R.string.change_password_complete),
                                        new DialogConstant.OnConfirmedListener() {

                                            @Override
                                            public void onConfirmed() {
                                                // The screen closes only after the dialog is
                                                // confirmed, so the user sees the message first.
                                                finish();
                                            }
                                        });
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                // User password change failed
                                CustomProgressBar.hideProgressBar();

                                // The message starts as the generic one. NotAuthorizedException
                                // and InvalidParameterException each pick their own message, and
                                // any other exception keeps the generic text.
                                int displayId = R.string.change_password_not_complete;
                                if (exception instanceof NotAuthorizedException) {
                                    displayId = R.string.change_password_incorrect_password;
                                } else if (exception instanceof InvalidParameterException) {
                                    displayId = R.string.change_password_format_error;
                                }
                                String message = getResources().getString(displayId);
                                DialogConstant.showMessageFromServer(ChangePasswordActivity.this, message);
                            }
                        });
            } else {
                DialogConstant.showInternetNotWorking(ChangePasswordActivity.this);
            }
        }
    }
}
