/*
 * Shows the camera preview in a SurfaceView it creates itself and decodes preview frames with
 * ZXing's QR reader. The camera runs only while the surface exists and the fragment is resumed.
 * onResume and surfaceCreated each start it when the other condition already holds, and onPause
 * and surfaceDestroyed each release it. The first decoded text is delivered with RESULT_OK, then
 * the fragment leaves. The mFinished flag stops later frames from delivering a second result.
 */
package de.rendavia.mticket.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.rentero.mobile.android.R;

import java.io.IOException;

/**
 * Scans a QR code with the camera (e.g. a voucher); its text goes back to the fragment that
 * started the scanner under {@link #KEY_SCAN_RESULT}.
 */
@SuppressWarnings("deprecation")
public class BarcodeScannerFragment extends BaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "BarcodeScannerFragment";

    public static final String KEY_SCAN_RESULT = "de.rendavia.mticket.barcodescanner.SCAN_RESULT";

    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Set once a result is delivered, so frames that still arrive before the camera is released
     * are ignored.
     */
    private boolean mFinished;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final SurfaceView preview = new SurfaceView(inflater.getContext());
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHolder != null) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        // The camera is stopped before the fragment finishes pausing, so no further preview frame
        // reaches it.
        stopCamera();
        super.onPause();
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.eos_ms_headline_product_voucher);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        mHolder = holder;
        if (isResumed()) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // the preview keeps the camera's size
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mHolder = null;
        stopCamera();
    }

    private void startCamera() {
        // onResume and surfaceCreated can both reach this, and the check keeps a second open from
        // happening.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera; no preview
            // starts then.
            if (mCamera == null) {
                return;
            }
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogCat.e(TAG, "camera not available: " + e);
            // Releases a camera that opened but failed during setup, so it is not left held.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The callback is cleared before the preview stops, so no frame is handed over for a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Each preview frame (NV21) is searched for a QR code; the first one found ends the scan.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFinished || data == null) {
            return;
        }
        // The preview size is needed to read the raw NV21 bytes as an image of the right width and
        // height.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final String text = decode(data, size.width, size.height);
        if (text != null) {
            mFinished = true;
            deliverResult(Activity.RESULT_OK, new Intent().putExtra(KEY_SCAN_RESULT, text));
            popBackStackOrFinishActivity();
        }
    }

    /**
     * @return the text of the QR code in the greyscale frame, or null when it has none
     */
    String decode(byte[] yuv, int width, int height) {
        // NV21 starts with the full-resolution Y plane, which this source reads as greyscale. The
        // crop covers the whole frame, without horizontal mirroring.
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        try {
            final Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        } finally {
            // The one reader is reused for every frame, so it is reset after each attempt, whether
            // or not a code was found.
            mReader.reset();
        }
    }
}
