/*
 * Builds its own view, a label above an image, and wraps it in a holder whose text setters are
 * redirected: the headline text is the Base64 value, decoded and shown as a bitmap, and error text
 * appears on the label. A tap starts the camera, and the bitmap it returns is encoded with
 * ContactDataLoader and set as the value. The photo is sent as its encoded string and left out of
 * summaries.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rendavia.mticket.ContactDataLoader;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldManager;
import de.rendavia.mticket.view.eos.ui.viewholder.EosUiViewHolder;

/**
 * The customer's photo (e.g. for a student ticket): a tap takes a picture with the camera; the
 * value is the picture as Base64 PNG.
 */
public class ViewTypeProfileImage extends ViewType {

    /**
     * Offset from REQUEST_FIRST_SUB so the camera result is told apart from the location picker's,
     * which uses + 1.
     */
    private static final int REQUEST_IMAGE_CAPTURE = REQUEST_FIRST_SUB + 2;

    private ImageView mImage;
    private TextView mLabel;

    public ViewTypeProfileImage(LayoutFieldManager fieldView) {
        super(fieldView);
    }

    @Override
    protected EosUiViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        mLabel = new TextView(getContext());
        mLabel.setText(model.getLabel());
        mImage = new ImageView(getContext());
        mImage.setAdjustViewBounds(true);
        // Converts 160 density-independent pixels to screen pixels; for example, density 2.0 gives
        // a maximum height of 320 px, and setAdjustViewBounds keeps the aspect ratio within it.
        mImage.setMaxHeight((int) (160 * getResources().getDisplayMetrics().density));
        layout.addView(mLabel);
        layout.addView(mImage);
        final ImageView image = mImage;
        final TextView label = mLabel;
        return new EosUiViewHolder(layout) {
            @Override
            public void setHeadlineText(CharSequence text) {
                // A null or empty value clears the image, because decode then returns null.
                image.setImageBitmap(decode(text != null ? text.toString() : null));
            }

            @Override
            public CharSequence getValue() {
                return ViewTypeProfileImage.this.getValue();
            }

            @Override
            public void setDescriptionText(CharSequence text) {
                // the label says what the photo is for
            }

            @Override
            public void setErrorText(CharSequence text) {
                // The error is shown on the label, as this layout has no input field of its own.
                label.setError(text);
            }
        };
    }

    private static Bitmap decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        final byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // BitmapFactory returns null for bytes that are not an image, which also leaves the view
        // empty.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void onViewClick(EosUiViewHolder viewHolder) {
        if (isChangable()) {
            startImageCapture();
        }
    }

    /**
     * Opens the camera; the picture it returns becomes the value.
     */
    public void startImageCapture() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is checked so that only the camera's result is taken; a cancelled
        // capture changes nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            // Without an output target, the camera app returns a small bitmap in the "data" extra;
            // any other type is ignored.
            final Object bitmap = data.getExtras().get("data");
            if (bitmap instanceof Bitmap) {
                setValue(ContactDataLoader.encode((Bitmap) bitmap));
            }
        }
    }

    @Override
    protected String getSummaryValue() {
        // a photo is not listed in a summary
        return null;
    }

    @Override
    public void putJsonValue(JsonObject json, boolean ignoreLocalErrors, boolean onlyFavouriteEntries) {
        addPropertyToRequestBlock(json, getValue());
    }
}
