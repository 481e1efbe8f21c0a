/*
 * A FrameLayout that inflates a payment-logo layout into itself and exposes the single ImageView
 * from it for reading and setting the logo drawable. Both constructors run setupView, so imgLogo
 * is assigned before any getter or setter can be called.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.rentero.mobile.android.R;

public class PaymentLogoView extends FrameLayout {
    private ImageView imgLogo;

    public PaymentLogoView(Context context) {
        super(context);
        setupView(context);
    }

    public PaymentLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public void setupView(final Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.eos_ms_rentero_payment_logo_view, this, true);

        imgLogo = findViewById(R.id.img_logo);
    }

    public ImageView getImageView() {
        return imgLogo;
    }

    public void setPaymentLogo(Drawable drawable) {
        // Makes the whole view visible before showing the drawable, so passing null leaves the
        // view visible with an empty image.
        setVisibility(View.VISIBLE);
        imgLogo.setImageDrawable(drawable);
    }

    public Drawable getPaymentLogo() {
        return imgLogo.getDrawable();
    }

}
