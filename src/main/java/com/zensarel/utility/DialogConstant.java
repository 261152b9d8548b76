/*
 * Builds and shows modal dialogs from two layouts. One layout has a single button and the other
 * has two. Each static method creates a fresh Dialog with no title and a transparent window
 * background, then fills in its header, message and button texts, wires the click handlers and
 * shows it. Raw server error text goes through formatMessageFromServer, which maps known
 * substrings to localized messages. showMessageFromServer repeats that matching on the raw text
 * when its button is clicked, to choose a follow-up: finish the screen, return to the menu, sign
 * out to the login screen, or just dismiss. Callers react through three small listener interfaces,
 * and methods that cast the context to Activity need an Activity context on the paths that cast.
 */
package com.zensarel.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zensarel.R;
import com.zensarel.activity.LoginActivity;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.UpdateCustomerRecord;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;

/**
 * Holds only static helpers. Each call builds its own Dialog and keeps no reference to it after
 * show(), so several calls in a row stack several dialogs on screen.
 */
public class DialogConstant {

    /**
     * Two-choice callback used by showDialogForAskQuestion. onAccepted runs for the positive
     * button and onDeclined for the negative one, each before that dialog is dismissed.
     */
    public interface OnAskQuestionListener {
        void onAccepted();

        void onDeclined();
    }

    /**
     * Single-action callback for showDialogForConfirmation. It is invoked while the dialog is
     * still showing, just before dismissal.
     */
    public interface OnConfirmedListener {
        void onConfirmed();
    }

    /**
     * Fired from a dismiss listener rather than from the button, so it runs on every dismissal of
     * the dialog it is attached to.
     */
    public interface OnCompletedListener {
        void onCompleted();
    }

    public static OnAskQuestionListener onAskQuestionListener;

    /**
     * Shows a fixed validation header and the TLS message, and the OK button only dismisses. The
     * button keeps whatever label the layout gives it.
     */
    public static void showTLSNotInstalld(Context context) {
        final Dialog alertDialog = new Dialog(context);
        // Must come before setContentView; Android throws an AndroidRuntimeException if a window
        // feature is requested after content has been added.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the next line this blocks the back key and outside taps, so the layout's
        // button is the only way to close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout must contain dialog_header, dialog_message and button_ok; a missing id makes
        // findViewById return null and the setText calls below throw a NullPointerException.
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        headerTextView.setText(R.string.title_dialog_alert_validation);
        messageTextView.setText(R.string.message_dialog_for_tls);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Same construction as the TLS dialog, but with the internet-connection message. It has no
     * follow-up action beyond dismissing.
     */
    public static void showInternetNotWorking(Context context) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        headerTextView.setText(R.string.title_dialog_alert_validation);
        messageTextView.setText(R.string.message_dialog_for_internet);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Picks the message text from the HTTP key, and every branch builds the same single-button
     * dialog whose OK only dismisses. Switching on a null enum throws a NullPointerException
     * before anything is shown, so key must be non-null.
     */
    public static void showErrorMessageHTTP(final Context context, HTTPKeys key) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        // For example, HTTP_FORBIDDEN shows message_dialog_forbidden and HTTP_REQUEST_TIME_OUT
        // shows message_dialog_request_time_out, both under the same validation header.
        switch (key) {
            case HTTP_UN_AUTHORISED_ACCESS:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_un_authorised_access));
                // Unlike the TLS and internet dialogs, this one sets the button label explicitly
                // from button_dialog_ok.
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            case HTTP_FORBIDDEN:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_forbidden));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            case HTTP_PAGE_NOT_FOUND:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_page_not_found));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            case HTTP_RESOURCE_NOT_ALLOWED:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_resource_not_allowed));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            case HTTP_REQUEST_TIME_OUT:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_request_time_out));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            case HTTP_INTERNAL_SERVER_ERROR:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_internal_server_error));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            case HTTP_GATE_WAY_TIME_OUT:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_gate_way_time_out));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            // Read and connect timeouts get separate messages, so the user can tell a slow
            // response apart from a failed connection.
            case HTTP_NETWORK_READ_TIME_OUT:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_network_read_time_out_error));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            case HTTP_NETWORK_CONNECT_TIME_OUT:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_network_connect_time_out_error));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            // HTTP_SOME_OTHER_ERROR, RETROFIT_FAILURE and the default branch all show
            // message_dialog_some_error_occurred.
            case HTTP_SOME_OTHER_ERROR:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_some_error_occurred));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            case RETROFIT_FAILURE:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_some_error_occurred));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            // A plate conflict reuses the validation header but shows the
            // license_plate_belongs_to_another_customers text.
            case HTTP_PLATE_ALREADY_IN_USE:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.license_plate_belongs_to_another_customers));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;

            // Catches any HTTPKeys constant without its own case, so a new constant still produces
            // a generic error dialog.
            default:
                headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
                messageTextView.setText(context.getResources().getString(R.string.message_dialog_some_error_occurred));
                buttonOk.setText(context.getResources().getString(R.string.button_dialog_ok));
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
        }
    }

    /**
     * Translates a raw server message into user-facing text by testing string resources in a fixed
     * order, and the first match wins. For example, a message containing both the
     * error_invalid_card and error_another_sale texts returns msg_invalid_card. message must be
     * non-null because contains and equalsIgnoreCase are called on it.
     */
    public static String formatMessageFromServer(final Context context, String message) {
        if (message.contains(context.getResources().getString(R.string.error_another_sw_sale))) {
            return context.getResources().getString(R.string.msg_another_sw_sale);
        } else if (message.contains(context.getResources().getString(R.string.error_invalid_card))) {
            return context.getResources().getString(R.string.msg_invalid_card);
        } else if (message.contains(context.getResources().getString(R.string.error_declined_card)) || message.contains(context.getResources().getString(R.string.error_declined_card2))) {
            return context.getResources().getString(R.string.msg_declined_card);
        } else if (message.contains(context.getResources().getString(R.string.error_expired_card))) {
            return context.getResources().getString(R.string.msg_expired_card);
        } else if (message.contains(context.getResources().getString(R.string.error_invalid_cvv))) {
            return context.getResources().getString(R.string.msg_invalid_cvv);
        } else if (message.contains(context.getResources().getString(R.string.error_another_sale))) {
            return context.getResources().getString(R.string.msg_another_sale);
        } else if (message.contains(context.getResources().getString(R.string.error_sale_in_terminal))) {
            return context.getResources().getString(R.string.msg_sale_in_terminal);
        } else if (message.contains(context.getResources().getString(R.string.error_prepaid_code_used))) {
            return context.getResources().getString(R.string.msg_prepaid_code_used);
        } else if (message.contains(context.getResources().getString(R.string.error_duplicate_sale))) {
            return context.getResources().getString(R.string.msg_duplicate_sale);
        } else if (message.contains(context.getResources().getString(R.string.error_empty_sale))) {
            return context.getResources().getString(R.string.msg_empty_sale);
        } else if (message.contains(context.getResources().getString(R.string.error_invalid_sale_id))) {
            return context.getResources().getString(R.string.msg_invalid_sale_id);
        } else if (message.contains(context.getResources().getString(R.string.error_no_auto_recharge))) {
            return context.getResources().getString(R.string.msg_no_auto_recharge);
        } else if (message.contains(context.getResources().getString(R.string.error_no_data_found))) {
            return context.getResources().getString(R.string.msg_no_data_found);
        } else if (message.contains(context.getResources().getString(R.string.error_no_customer_found))) {
            return context.getResources().getString(R.string.msg_no_customer_found);
        } else if (message.equalsIgnoreCase(context.getResources().getString(R.string.security_token_invalid_error)) || message.equalsIgnoreCase(context.getResources().getString(R.string.security_token_expired_error)) || message.contains(context.getResources().getString(R.string.customer_unusable)) || message.contains(context.getResources().getString(R.string.customer_not_found))) {
            // Customer errors are checked first inside this branch and return the
            // customer_not_found resource itself. For example, a message containing the
            // customer_unusable text yields customer_not_found.
            if (message.contains(context.getResources().getString(R.string.customer_unusable)) || message.contains(context.getResources().getString(R.string.customer_not_found))) {
                return context.getResources().getString(R.string.customer_not_found);
            } else if (message.contains("ResponseMessage:")) {
                return context.getResources().getString(R.string.msg_failed_sale);
            } else {
                return context.getResources().getString(R.string.session_expire);
            }
        } else if (message.contains(("The request signature we calculated does not match the signature you provided"))) {
            return context.getResources().getString(R.string.signature_exception_message);
        } else {
            return message;
        }
    }

    /**
     * Displays the formatted text, but the click handler tests the raw message again, so the
     * follow-up depends on the server's wording, not on the translated text. Its branch order
     * mirrors formatMessageFromServer: card errors first, then sale conflicts, then token and
     * customer errors.
     */
    public static void showMessageFromServer(final Context context, final String message) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
        messageTextView.setText(formatMessageFromServer(context, message));
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card errors store CC_FAILED as "true" in preferences, dismiss, and finish the
                // host screen. context must be an Activity here, or the cast throws a
                // ClassCastException.
                if (message.contains(context.getResources().getString(R.string.error_invalid_card)) || message.contains(context.getResources().getString(R.string.error_declined_card)) || message.contains(context.getResources().getString(R.string.error_declined_card2)) || message.contains(context.getResources().getString(R.string.error_expired_card)) || message.contains(context.getResources().getString(R.string.error_invalid_cvv))) {
                    DRBPreference.getInstance(context).addValue(PreferenceKeys.CC_FAILED, "true");
                    alertDialog.dismiss();
                    ((Activity) context).finish();
                } else if (message.contains(context.getResources().getString(R.string.error_another_sale)) || message.contains(context.getResources().getString(R.string.error_another_sw_sale)) || message.contains(context.getResources().getString(R.string.error_sale_in_terminal))) {
                    // Sale-conflict errors open MenuScreen with FLAG_ACTIVITY_CLEAR_TOP. If
                    // MenuScreen is already in the task, the activities above it are removed
                    // instead of a second copy being stacked.
                    alertDialog.dismiss();
                    Intent intent = new Intent(context, MenuScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else if (message.equalsIgnoreCase(context.getResources().getString(R.string.security_token_invalid_error)) || message.equalsIgnoreCase(context.getResources().getString(R.string.security_token_expired_error)) || message.contains(context.getResources().getString(R.string.customer_unusable)) || message.contains(context.getResources().getString(R.string.customer_not_found))) {
                    // Only a message that equals the customer_not_found text, ignoring case,
                    // simply dismisses. Token errors, customer_unusable, and longer messages that
                    // merely contain customer_not_found all go on to the sign-out path.
                    if (!message.equalsIgnoreCase(context.getResources().getString(R.string.customer_not_found))) {
                        try {
                            // On the UpdateCustomerRecord screen these errors only close the
                            // dialog, and the session is left intact.
                            if (context instanceof UpdateCustomerRecord) {
                                alertDialog.dismiss();
                            } else {
                                // Sign-out order: end the Cognito user session, wipe sync data,
                                // clear all app preferences, then build the login intent. A
                                // failure partway stops the later steps.
                                AppHelper.getPool().getCurrentUser().signOut();
                                CognitoSyncClientManager.getInstance().wipeData();
                                DRBPreference.getInstance(context).clearSharedPreference();
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // finishAffinity needs API 16 (Jelly Bean); below that only the
                                // current activity is finished, and older screens stay in the back
                                // stack beneath the login screen.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    ((Activity) context).finish();
                                } else {
                                    ActivityCompat.finishAffinity((Activity) context);
                                }
                                // The login screen is started through the Activity that was just
                                // told to finish. finish only schedules teardown, so this call
                                // still goes through.
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Any exception during sign-out or navigation just closes the dialog.
                            // The user stays on the current screen, and the sign-out steps that
                            // ran before the failure are not undone.
                            alertDialog.dismiss();
                        }
                    } else {
                        alertDialog.dismiss();
                    }
                } else {
                    // Messages that match none of the groups above only close the dialog.
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shows caller-supplied text under the validation header, and OK only dismisses. Any Context
     * works because nothing is cast.
     */
    public static void showValidationMessage(Context context, String msg) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
        messageTextView.setText(msg);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * When activityClose is true, OK also finishes the host, so context must then be an Activity.
     * When it is false the cast never runs.
     */
    public static void showValidationMessage(final Context context, String msg, final boolean activityClose) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
        messageTextView.setText(msg);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes before finish so the dialog is closed while its owning activity is
                // still alive.
                if (activityClose) {
                    alertDialog.dismiss();
                    ((Activity) context).finish();
                } else {
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Same as the three-argument variant, plus a completion callback. onCompletedListener may be
     * null, in which case dismissal triggers nothing extra.
     */
    public static void showValidationMessage(final Context context, String msg, final boolean activityClose, final OnCompletedListener onCompletedListener) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        headerTextView.setText(context.getResources().getString(R.string.title_dialog_alert_validation));
        messageTextView.setText(msg);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activityClose) {
                    alertDialog.dismiss();
                    ((Activity) context).finish();
                } else {
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
        // Attached after show() but before any click, so it still catches the dismissal from
        // either button branch.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onCompletedListener != null) {
                    onCompletedListener.onCompleted();
                }
            }
        });
    }

    /**
     * One-button confirmation under the title_dialog_message header, with the layout's default
     * button label. onConfirmedListener must be non-null, or the click throws a
     * NullPointerException.
     */
    public static void showDialogForConfirmation(final Context context, String message, final OnConfirmedListener onConfirmedListener) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        headerTextView.setText(context.getResources().getString(R.string.title_dialog_message));
        messageTextView.setText(message);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so the dialog is still on screen while it
                // executes, and an exception thrown from it skips the dismiss.
                onConfirmedListener.onConfirmed();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Like the previous overload, but the caller supplies the header, message and button label
     * instead of using the fixed title resource.
     */
    public static void showDialogForConfirmation(final Context context, String header, String message, String buttonText, final OnConfirmedListener onConfirmedListener) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_single_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonOk = alertDialog.findViewById(R.id.button_ok);
        headerTextView.setText(header);
        messageTextView.setText(message);
        buttonOk.setText(buttonText);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the other overload: confirm first, then close.
                onConfirmedListener.onConfirmed();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Uses the two-button layout, which must also contain button_cancel. The parameter
     * onAskQuestionListener shadows the static field of the same name, and both handlers call the
     * parameter.
     */
    public static void showDialogForAskQuestion(Context context, String header, String message, String positiveText, String negativeText, final OnAskQuestionListener onAskQuestionListener) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_double_button);
        TextView headerTextView = alertDialog.findViewById(R.id.dialog_header);
        TextView messageTextView = alertDialog.findViewById(R.id.dialog_message);
        TextView buttonNo = alertDialog.findViewById(R.id.button_cancel);
        TextView buttonYes = alertDialog.findViewById(R.id.button_ok);
        // The negative label goes on button_cancel and the positive label on button_ok.
        buttonNo.setText(negativeText);
        headerTextView.setText(header);
        messageTextView.setText(message);
        buttonYes.setText(positiveText);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener fails here on the first click, before the dialog can close.
                onAskQuestionListener.onAccepted();
                alertDialog.dismiss();
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining follows the same order: notify the listener, then dismiss.
                onAskQuestionListener.onDeclined();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
