/*
 * Builds and shows alert dialogs that close themselves after a fixed delay. The three
 * showMessageDialog overloads differ in where the title and message come from: plain strings, a
 * ShowUIMessageEvent that fills the builder, or a title resource plus a Call.Error or
 * Account.Error value that getTypedMessageResourceID maps to a string resource. Each one logs the
 * text, creates the dialog and passes it to show, which displays it and starts the dismiss timer.
 * The dialog is returned so that callers can dismiss it earlier.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.snapmobileandroid.R;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Call;

import java.util.Timer;
import java.util.TimerTask;

public class MessageUtils {
    public static final String TAG = "MessageUtils";
    /**
     * Delay in milliseconds before show dismisses a dialog: 5 * 1000, so five seconds.
     */
    public static final Integer DialogSelfDismissTimeout = 5 * 1000;

    public static AlertDialog showMessageDialog(Context context, String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        AppLog.d(TAG,"Message displayed to user, title: " + title+ " message: " +message);

        AlertDialog mAlertDialog = builder.create();
        MessageUtils.show(mAlertDialog);
        return mAlertDialog;
    }

    public static AlertDialog showMessageDialog(Context context, ShowUIMessageEvent uiMessageEvent){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The event sets the title and message on the builder; the log line then reads them back
        // through the event's getters.
        uiMessageEvent.populateBuilder(builder);
        builder.setCancelable(true);
        AppLog.d(TAG,"Message displayed to user, title: " + uiMessageEvent.getTitle(context)+ " message: " +uiMessageEvent.getMessage(context));

        AlertDialog mAlertDialog = builder.create();
        MessageUtils.show(mAlertDialog);
        return mAlertDialog;
    }

    public static <T> AlertDialog showMessageDialog(Context context, int title, Class<T> type, T error){
        // The type argument decides which error enum the value is switched on; for example,
        // Call.Error.class with TIMEOUT yields R.string.call_error_timeout.
        int message = getTypedMessageResourceID(type, error);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        AppLog.d(TAG,"Message displayed to user, title: " + context.getResources().getString(title)+ " message: " +context.getResources().getString(message));
        AlertDialog mAlertDialog = builder.create();
        MessageUtils.show(mAlertDialog);
        return mAlertDialog;
    }

    /**
     * Cancelling, including by a touch outside, is enabled on the dialog itself, so the resource
     * overload, which never calls setCancelable on its builder, behaves like the other two.
     */
    private static void show(final AlertDialog mAlertDialog) {
        mAlertDialog.setCanceledOnTouchOutside(true);
        mAlertDialog.setCancelable(true);
        mAlertDialog.show();

        // Each dialog gets its own Timer. After the delay the task dismisses the dialog and then
        // cancels the timer, so its background thread ends instead of waiting for further tasks.
        Timer dialogTimer = new Timer();
        final Timer finalDialogTimer = dialogTimer;
        finalDialogTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mAlertDialog.dismiss();
                finalDialogTimer.cancel();
            }
        }, MessageUtils.DialogSelfDismissTimeout);
    }

	public static <T>int getTypedMessageResourceID(Class<T> type, T error) {
		if (Call.Error.class.isAssignableFrom(type)) {
			switch ((Call.Error)error) {
			case BAD_REQUEST:
				return R.string.call_error_bad_request;
			case MEDIA_NEGOTIATION:
				return R.string.call_error_media_negotiation;
			case NO_CALL_CONTEXT:
				return R.string.call_error_no_call_context;
			case PEER_REJECTED:
				return R.string.call_error_peer_rejected;
			case SESSION_CREATE:
				return R.string.call_error_session_create;
			case AUTHENTICATION:
				return R.string.call_error_authentication;
			case MEMORY:
				return R.string.call_error_memory;
			case PEER_NOT_FOUND:
				return R.string.call_error_peer_not_found;
			case PROTOCOL:
				return R.string.call_error_protocol;
			case SERVER_FAILURE:
				return R.string.call_error_server_failure;
			case TIMEOUT:
				return R.string.call_error_timeout;
			case NETWORK:
				return R.string.call_error_network;
			case NO_ACCOUNT:
				return R.string.call_error_no_account;
			case NONE:
				return R.string.call_error_none;
			default:
				break;
			}
		} else if (Account.Error.class.isAssignableFrom(type)) {
			switch ((Account.Error)error) {
			case CREATE_FAILURE:
				return R.string.account_error_create_failure;
			case DEREGISTER_FAILURE:
				return R.string.account_error_deregister_failure;
			case DESTROY_FAILURE:
				return R.string.account_error_destroy_failure;
			case NONE:
				return R.string.account_error_none;
			case PROTOCOL_ERROR:
				return R.string.account_error_protocol_error;
			case PROXY_AUTH_FAILURE:
				return R.string.account_error_proxy_auth_failure;
			case PROXY_ERROR:
				return R.string.account_error_proxy_error;
			case PROXY_TIMEOUT:
				return R.string.account_error_proxy_timeout;
			case REGISTER_FAILURE:
				return R.string.account_error_register_failure;
			case RESTART_FAILURE:
				return R.string.account_error_restart_failure;
			default:
				break;
			}
		}
		// Reached when the type is neither error enum or the value has no case above; callers then
		// get 0 instead of a string resource ID.
		return 0;
	}
}
