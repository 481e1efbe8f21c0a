/*
 * Logs one line, asks FileLogger to mail the log, and inspects the activity intent Robolectric
 * records instead of starting a mail app. The attachment must be a content URI that the app's
 * content resolver can open. The text read through it must end with the logged message.
 */
package com.ixvatro.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.VVSMobil.VVSMobilAppConfig;
import com.ixvatro.common.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The log file, mailed to the configured recipients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLoggerTest {

    @Test
    public void theLogIsMailedAsAContentUriTheMailAppCanRead() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // FileLogger takes its recipients from AppConfig, so the config is installed and a
        // recipient is added before sending.
        AppConfig.init(new VVSMobilAppConfig());
        AppConfig.getInstance().Logfile_eMails.add("support@example.org");
        // Makes sure the Android/data directory exists on Robolectric's external storage before
        // anything is logged.
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        FileLogger.logToFile("TCP Disconnected");

        FileLogger.sendLogAsMail(app);

        // Returns the intent that sendLogAsMail started.
        Intent mail = shadowOf(app).getNextStartedActivity();
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(attachment)) {
            // The logged text follows a prefix ending in ": ", so only the end of the file is
            // compared.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).endsWith(": TCP Disconnected"));
        }
    }
}
