package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

/**
 * Splash screen. It shows a startup image for getDuration() milliseconds, then starts mainClass
 * and passes on the launch Intent's data URI.
 */
public class StartupScreen extends Activity {

    /**
     * Read only when switchToMainScreen runs, so setMainClass must be called before that.
     */
    protected Class mainClass = MainActivity.class;
    private long duration = 2000L;
    private Handler handler;

    protected long getDuration() {
        return duration;
    }

    protected void setDuration(long duration) {
        this.duration = duration;
    }

    protected void setMainClass(Class mainClass) {
        this.mainClass = mainClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Set context of ContextProvider as soon as possible
        ContextProvider.getInstance().setContext(getApplicationContext());

        // Start location listeners
        GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {

            // Both callbacks ignore every update; the call only starts the location listeners.
            @Override
            public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorState) {
            }

            @Override
            public void onNewCurrentOdv(Odv currentOdv) {
            }
        }, 10000);

        setContentView(R.layout.startup_screen);
        ImageView startupView = findViewById(R.id.startup_image);

        // Set before the two getBitmap lookups below.
        ImageHelper.PACKAGE = getApplication().getPackageName();
        // The language variant is tried first, e.g. "startup_image_de" for client_language "de",
        // then the plain "startup_image".
        Bitmap bitmap = ImageHelper.getBitmap(getApplicationContext(),
                "startup_image_" + getResources().getString(R.string.client_language));
        if (bitmap == null) {
            bitmap = ImageHelper.getBitmap(getApplicationContext(), "startup_image");
        }
        // With no image at all there is no delay and the main screen starts at once.
        if (bitmap != null) {
            startupView.setImageBitmap(bitmap);

            // Display the Startup-Image some milliSeconds before starting the
            // MainActivity
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The Handler was created on the main thread in onCreate, so this runs on the
                    // UI thread.
                    switchToMainScreen();
                }
            }, getDuration());
        } else {
            // Otherwise switch to MainActivity immediately
            switchToMainScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Clear startup image, no real need to always keep it in memory
        ImageHelper.clearImage("startup_image");
    }

    /**
     * Starts the main activity and closes this one.
     */
    protected void switchToMainScreen() {
        // Load the MainActivity
        Intent mainIntent = new Intent(getApplicationContext(), mainClass);

        // Carry the intent data
        mainIntent.putExtra("data", getIntent().getData());

        // Bring up the next View
        startActivity(mainIntent);

        // Kill this Activity
        StartupScreen.this.finish();
    }
}
