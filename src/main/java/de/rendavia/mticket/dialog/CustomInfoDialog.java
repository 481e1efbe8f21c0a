package de.rendavia.mticket.dialog;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Info dialog of the shop screens: an optional title, a message and an OK button that closes it.
 * Callers replace the buttons where they need others.
 */
public final class CustomInfoDialog {

    private CustomInfoDialog() {
    }

    public static AlertDialog.Builder build(Context context, CharSequence message) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
    }

    public static AlertDialog.Builder build(Context context, @StringRes int message) {
        return build(context, context.getText(message));
    }

    public static AlertDialog.Builder build(Context context, @StringRes int title, @StringRes int message) {
        return build(context, message).setTitle(title);
    }
}
