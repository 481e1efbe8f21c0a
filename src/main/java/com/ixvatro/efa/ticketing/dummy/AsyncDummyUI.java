/*
 * Builds the views for the dummy ticketing backend: a settings category, a shopping cart
 * disclaimer, a ticket details view and a login dialog. The details view shows the ticket name and
 * a fixed QR drawable and no other ticket data. The login dialog hands off to the
 * AsyncDummyMobileTicketing given at construction and reports progress and outcome through the
 * caller's AuthenticatorCallback on the UI thread.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

public class AsyncDummyUI extends MobileTicketingUI {

    /**
     * The backend whose name tags the settings category and whose login the welcome dialog calls.
     */
    AsyncDummyMobileTicketing mobileTicketing = null;

    public AsyncDummyUI(AsyncDummyMobileTicketing mobileTicketing){
        super();
        this.mobileTicketing = mobileTicketing;
    }

    @Override
    public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen parentPs){
        PreferenceCategory pc = new PreferenceCategory(context);
        pc.getExtras().putString( "Ticketing.Backend", mobileTicketing.getName());
        parentPs.addPreference(pc);
        pc.setTitle("AsyncDummyTicketing");

        // now create an editTextPreference subscreen
        EditTextPreference etp = new EditTextPreference(context);
        etp.setTitle("Nickname:");
        pc.addPreference(etp);
        return pc;
    }

    @Override
    public LinearLayout generateShoppingCartDisclaimer(Context context) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout llHead = new LinearLayout(context);
        llHead.setLayoutParams(lp);

        TextView tv = new TextView(context);
        tv.setText("Mit Ihrer Bestellung erkennen Sie unsere Allgemeinen Geschäftsbedingungen (AGB) an.");
        llHead.addView(tv);

        return llHead;
    }

    @Override
    public LinearLayout generateTicketDetailsView(Ticket ticket, final Context context, TicketDetailsViewCallback callback) {

        final int colPriColor = context.getResources().getColor(R.color.corporate_identity_primary_color);

        // MAIN layout
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        final LinearLayout llMain= new LinearLayout(context);
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setLayoutParams(lp);

        // ticketname
        LinearLayout.LayoutParams ticketnameLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView ticketname = new TextView(context, null, android.R.attr.textAppearanceMedium);
        ticketname.setLayoutParams(ticketnameLp);
        ticketname.setText(ticket.getName().toUpperCase());
        ticketname.setTextColor(colPriColor);
        llMain.addView(ticketname);

        // horizontal line
        LinearLayout.LayoutParams inputMessage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        inputMessage.bottomMargin = UIHelper.convertDpToPixelAsInt(5, context);
        inputMessage.topMargin = UIHelper.convertDpToPixelAsInt(5, context);
        final ImageView iv1 = new ImageView(context);
        iv1.setLayoutParams(inputMessage);
        iv1.setBackgroundColor(colPriColor);
        llMain.addView(iv1);

        // qrcode
        LinearLayout.LayoutParams ivPayloadLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400);
        final ImageView ivPayload = new ImageView(context);
        ivPayload.setLayoutParams(ivPayloadLp);
        ivPayload.setScaleType(ImageView.ScaleType.CENTER);
        ivPayload.setImageResource(R.drawable.qrcode);
        llMain.addView(ivPayload);

        // tacNumber
        final TextView tvTacNumber = new TextView(context);
        tvTacNumber.setTextSize(10.f);
        tvTacNumber.setTextColor(Color.BLACK);
        llMain.addView(tvTacNumber);
        // The debug colours make the bounds of the QR area and of the whole layout visible.
        if ( UIHelper.UI_DEBUGGING_ENABLED ){
            ivPayload.setBackgroundColor(Color.BLUE);
            llMain.setBackgroundColor(Color.YELLOW);
        }

        return llMain;
    }

    @Override
    public Dialog generateWelcomeView(Context context, final AuthenticatorCallback callback) {

        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Authentication required");
        LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        final LinearLayout llMain= new LinearLayout(context);
        llMain.setLayoutParams(parentLayoutParams);

        llMain.setPadding(10, 10, 10, 10);
        llMain.setBackgroundColor(Color.WHITE);
        llMain.setOrientation(LinearLayout.VERTICAL);
        // This second call replaces the 10 px padding set just above.
        llMain.setPadding(5, 5, 5, 5);
        llMain.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams tvDescriptionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvDescription = new TextView(context, null, android.R.attr.textAppearanceMedium);
        tvDescription.setLayoutParams(tvDescriptionLp);
        tvDescription.setText("Before you are able to purchase any tickets, you have to choose a funny name and login first.");
        tvDescription.setTextColor(Color.DKGRAY);
        tvDescription.setGravity(Gravity.CENTER_HORIZONTAL);
        llMain.addView(tvDescription);


        LinearLayout.LayoutParams etUserNameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText etUsername = new EditText(context);
        etUsername.setLayoutParams(etUserNameLp);
        etUsername.setInputType(InputType.TYPE_CLASS_TEXT);
        etUsername.setHint("Your name");
        llMain.addView(etUsername);

        LinearLayout.LayoutParams login_btn_layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final Button btnLogin = new Button(context);
        btnLogin.setLayoutParams(login_btn_layout_params);
        llMain.addView(btnLogin);

        final ProgressDialog dlg = new ProgressDialog(context);
        dlg.setMessage("Logging in, please wait...");

        btnLogin.setText("Login");
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The welcome dialog closes before login starts, and the progress dialog takes its
                // place until either outcome dismisses it.
                dialog.dismiss();

                if( callback != null ){
                    callback.onAuthenticationProcessStarted();
                }

                dlg.show();
                // Both outcomes are posted through runOnUiThread, which runs them at once when
                // already on the UI thread, so toasts and dialog dismissal always happen there.
                mobileTicketing.login(new AuthenticatorCallback() {
                    @Override
                    public void onExceptionThrown(final MobileTicketingException e) {
                        ((Activity)context).runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                // On failure the progress dialog closes before the caller sees the
                                // exception; on success the caller is notified first and the
                                // dialog closes afterwards.
                                Toast.makeText(context, "Your chosen name isn't funny enough. Try again!", Toast.LENGTH_LONG).show();
                                dlg.dismiss();

                                if( callback != null ){
                                    callback.onExceptionThrown(e);
                                }
                            }
                        });

                    }

                    @Override
                    public void onUserLoggedIn() {
                        ((Activity)context).runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                if( callback != null ){
                                    callback.onUserLoggedIn();
                                }
                                Toast.makeText(context, "You are logged in, now. Have fun!", Toast.LENGTH_LONG).show();
                                dlg.dismiss();
                            }
                        });
                    }
                });
            }
        });


        dialog.setContentView(llMain);
        return dialog;
    }

}
