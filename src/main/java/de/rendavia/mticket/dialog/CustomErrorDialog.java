package de.rendavia.mticket.dialog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.mobility.core.ui.InformativeException;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.R;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Error dialog of the shop screens: a title, the error text and an OK button that closes it.
 */
public class CustomErrorDialog extends AlertDialog.Builder {

    private CustomErrorDialog(@NonNull Context context, CharSequence title, CharSequence message) {
        super(context);
        setTitle(title != null ? title : context.getText(R.string.eos_ms_error_title));
        setMessage(message);
        setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
    }

    public static CustomErrorDialog build(Context context, CharSequence message) {
        return new CustomErrorDialog(context, null, message);
    }

    public static CustomErrorDialog build(Context context, @StringRes int message) {
        return new CustomErrorDialog(context, null, context.getText(message));
    }

    /**
     * The text comes from the exception: the title and message of an {@link InformativeException},
     * the network texts for a network failure, else the exception's own message.
     */
    public static CustomErrorDialog build(Context context, Throwable throwable) {
        if (throwable instanceof InformativeException) {
            final InformativeException exception = (InformativeException) throwable;
            return new CustomErrorDialog(context, exception.getErrorTitle(context), exception.getErrorMessage(context));
        }
        if (throwable instanceof SocketTimeoutException) {
            return build(context, new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT));
        }
        if (throwable instanceof UnknownHostException || throwable instanceof SocketException) {
            return build(context, new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE));
        }
        final String message = throwable != null ? throwable.getLocalizedMessage() : null;
        if (message == null || message.isEmpty()) {
            return build(context, R.string.eos_ms_error_unknown_error_occured);
        }
        return build(context, message);
    }

    /**
     * The server's message where there is one, else the text for the status code.
     */
    public static CustomErrorDialog build(Context context, HttpResponseStatus status) {
        if (status.hasServerMessage()) {
            return build(context, status.getServerMessage());
        }
        switch (status.getStatusCode()) {
            case HttpResponseStatus.NETWORK_UNREACHABLE:
            case HttpResponseStatus.NETWORK_NO_INTERNET:
                return new CustomErrorDialog(context, context.getText(R.string.eos_ms_error_network_unreachable_title),
                        context.getText(R.string.eos_ms_error_network_unreachable));
            case HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT:
            case HttpResponseStatus.NETWORK_SOCKET_TIMEOUT:
                return new CustomErrorDialog(context, context.getText(R.string.eos_ms_error_network_unreachable_title),
                        context.getText(R.string.eos_ms_error_network_timeout));
            case HttpResponseStatus.SYSTEM_MAINTENANCE:
                return build(context, R.string.eos_ms_error_system_maintenance);
            case HttpResponseStatus.UNAUTHORIZED:
            case HttpResponseStatus.NO_USER_LOGGED_IN:
                return build(context, R.string.eos_ms_error_not_logged_in);
            default:
                if (status.hasExceptionMessage()) {
                    return build(context, status.getExceptionMessage());
                }
                return build(context, R.string.eos_ms_error_unknown_error_occured);
        }
    }
}
