/*
 * Builds the detail view for QR code tickets as a vertical layout. It holds the ticket title, then
 * the ticket's QR drawable when its extension carries a positive id, then a hint string looked up
 * by name. The constructor ignores its backend argument, and no welcome dialog is provided.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

public class MVGQRCodeTicketingUI extends MobileTicketingUI {

	public MVGQRCodeTicketingUI(MVGQRCodeTicketing mobileTicketing) {
		super();
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket,
			Context context, TicketDetailsViewCallback callback) {

        LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// Created only when an image is actually shown.
		LinearLayout.LayoutParams layoutParams = null;

		//add title view
        TicketingUIHelper.addTitleView(linearLayout, ticket.getTitle(), false);

        ImageView qrCodeView = new ImageView(context);

		// Tickets without this extension type get no image, only the title and the hint.
		if(ticket.getTicketExtension() != null && ticket.getTicketExtension() instanceof MVGQRCodeTicketExtension){
			MVGQRCodeTicketExtension mvgQRCodeTicketExtension = (MVGQRCodeTicketExtension)ticket.getTicketExtension();

			int drawableId = mvgQRCodeTicketExtension.getDrawableId();

			if(drawableId > 0){
                layoutParams = UIHelper.generateLLParamsMatchParentWrapContent();
                qrCodeView.setImageResource(drawableId);

                // The helper's match-parent width is overridden to wrap content, so the centered
                // image keeps its own size, with 20 px margins above and below.
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.bottomMargin = 20;
                layoutParams.topMargin = 20;

                // A gray background with 40 px padding frames the code, and CENTER_INSIDE keeps
                // the image from being enlarged past its bounds.
                qrCodeView.setBackgroundColor(Color.GRAY);
                qrCodeView.setPadding(40, 40, 40, 40);
                qrCodeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                qrCodeView.setLayoutParams(layoutParams);

                linearLayout.addView(qrCodeView);
			}
        }


		//add ticket hint
		int hintStringId = context.getResources().getIdentifier("ticket_purchase_hint", "string", context.getPackageName());

		if(hintStringId > 0){
			TextView qrCodeHintView = TicketingUIHelper.generateInformationView(context, context.getString(hintStringId));

            qrCodeHintView.setGravity(Gravity.BOTTOM);
            qrCodeHintView.setPadding(0, 0, 0, 20);
			linearLayout.addView(qrCodeHintView);
		}


		return linearLayout;
	}

	@Override
	public boolean showButtonbarOnAdditionalticketOptionsView() {
		return false;
	}


	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
		// Returning null means this backend shows no welcome dialog.
		return null;
	}

}
