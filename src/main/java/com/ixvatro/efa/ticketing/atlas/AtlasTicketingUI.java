/*
 * Builds the ticket details screen for this backend as a vertical layout. It holds a title, the
 * shared purchased-ticket view with its separator and its own title hidden, and, for tickets
 * carrying an AtlasTicketExtension, an image of the barcode. The barcode is first decoded from the
 * stored Base64 text. If that yields no bitmap, the image is fetched from the stored URL and set
 * on the image view once the response arrives. generateWelcomeView returns null, so there is no
 * welcome dialog.
 */
package com.ixvatro.efa.ticketing.atlas;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

import java.io.IOException;

public class AtlasTicketingUI extends MobileTicketingUI {

    @Override
    public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
        return null;
    }

    @Override
    public LinearLayout generateTicketDetailsView(final Ticket ticket, final Context c, TicketDetailsViewCallback callback) {
        LinearLayout mainContainer = new LinearLayout(c);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainContainer.setLayoutParams(containerParams);

        // The barcode image gets three times this container margin as padding on every side.
        int margin = (int) c.getResources().getDimension(R.dimen.container_margin);
        TicketingUIHelper.addTitleView(mainContainer, ticket.getName(), false);

        View purchasedTicketView = TicketingUIHelper.createPurchasedTicketView(c, null, ticket);
        View sep = purchasedTicketView.findViewById(R.id.separator);
        sep.setVisibility(View.GONE);
        mainContainer.addView(purchasedTicketView);

        purchasedTicketView.findViewById(R.id.title).setVisibility(View.GONE);

        if (ticket.getTicketExtension() != null && ticket.getTicketExtension() instanceof AtlasTicketExtension) {
            final AtlasTicketExtension extension = (AtlasTicketExtension) ticket.getTicketExtension();
            final ImageView barcodeView = new ImageView(c);
            barcodeView.setPadding(margin * 3, margin * 3, margin * 3, margin * 3);
            // The image view is added before any bitmap is known, so it stays empty when the
            // extension has no barcode text or the download is aborted.
            mainContainer.addView(barcodeView);

            if (extension.getBarcode() != null) {
                final byte[] decode = Base64.decode(extension.getBarcode(), Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not a decodable image, and that
                // null selects the URL path below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);

                // fall back to loading the barcode image from its URL
                if (bitmap == null) {

                    final String sesponseUrl = extension.getBarcodeUrl();
                    String imageUrl = sesponseUrl.replaceAll("%3A", ":").replaceAll("%2F", "/");

                    HttpRequest.request(imageUrl, false, new HttpListenerHelper() {
                        @Override
                        public void onAborted(HttpRequest request) {
                            try {
                                Log.d("Atlas", "Couldn't request barcode: code:" + request.getReturnCode() + " " + request.getResponseAsString());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponseReceived(final HttpRequest request) {
                            // The image bytes are read and decoded in the response callback.
                            // Setting the bitmap is posted to the view, so it runs on the UI
                            // thread that owns the view.
                            byte[] imageBytes = HttpRequest.readStreamToArray(request.getInputStream());

                            final Bitmap barcodeBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            barcodeView.post(new Runnable() {
                                @Override
                                public void run() {
                                    barcodeView.setImageBitmap(barcodeBitmap);
                                }
                            });
                        }
                    });
                } else {
                    barcodeView.setImageBitmap(bitmap);
                }
            }

        }

        return mainContainer;
    }
}
