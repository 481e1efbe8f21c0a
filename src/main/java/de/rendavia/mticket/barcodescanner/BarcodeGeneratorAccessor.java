/*
 * Encodes bytes as an Aztec symbol with ZXing's encoder, using a minimum of 23 percent error
 * correction and the default layer choice. It then scales the module matrix into an ARGB bitmap.
 * The single instance is created lazily and holds no fields.
 */
package de.rendavia.mticket.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

/**
 * Draws the Aztec code of a ticket's barcode data.
 */
public final class BarcodeGeneratorAccessor {

    private static final int MIN_ERROR_CORRECTION_PERCENT = 23;
    private static final int SCALE = 4;

    private static BarcodeGeneratorAccessor sInstance;

    private BarcodeGeneratorAccessor() {
    }

    /**
     * synchronized so two threads calling first at the same moment still create only one instance.
     */
    public static synchronized BarcodeGeneratorAccessor getInstance() {
        if (sInstance == null) {
            sInstance = new BarcodeGeneratorAccessor();
        }
        return sInstance;
    }

    /**
     * Each module of the code is drawn as a black or white square of {@value #SCALE} pixels.
     */
    public Bitmap getAztecBarcodeBitmap(byte[] data) {
        final AztecCode code = Encoder.encode(data, MIN_ERROR_CORRECTION_PERCENT, Encoder.DEFAULT_AZTEC_LAYERS);
        final BitMatrix matrix = code.getMatrix();
        // Example: a 23-module matrix becomes a 92-by-92 pixel bitmap.
        final int width = matrix.getWidth() * SCALE;
        final int height = matrix.getHeight() * SCALE;
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Integer division maps each pixel back to its module: pixels 0–3 read module 0
                // and pixels 4–7 read module 1.
                pixels[y * width + x] = matrix.get(x / SCALE, y / SCALE) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
