/*
 * Supplies the content of a failed-login dialog with two actions: trying again, which only closes
 * the dialog, and a forgotten-password link, which closes it and opens the URL from ApiConfig in
 * another activity. Both rely on setParentDialog having been called; without it the dialog is not
 * dismissed, though the link still opens.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ApiConfig;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public class LoginFailView extends InflatedFrameLayout {

    /**
     * Null until setParentDialog is called; both click handlers check it before dismissing.
     */
    public AlertDialog parentDialog;

    public LoginFailView(Context context) {
        super(context);
    }

    public LoginFailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginFailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_login_failed;
    }

    @Override
    public void onViewInflated(View v, AttributeSet attrs) {
        v.findViewById(R.id.btn_try_again).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentDialog != null) parentDialog.dismiss();
            }
        });

        v.findViewById(R.id.forgotten_link).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (parentDialog != null) {
                    parentDialog.dismiss();
                }

                // Dismissal happens before the launch, so if no app can handle the URL the
                // exception is only logged and the dialog is already gone.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.getForgottenPasswordUrl()));
                try {
                    getContext().startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setParentDialog(AlertDialog parentDialog) {
        this.parentDialog = parentDialog;
    }
}
