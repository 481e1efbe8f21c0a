/*
 * Builds a content URI for a file in the pdf folder under filesDir, using the authority from
 * VVSMobilAppConfig, and checks its scheme, authority and path.
 */
package com.ixvatro.VVSMobil;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A downloaded network plan is handed to a PDF viewer through the app's file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class VVSMobilFileProviderTest {

    @Test
    public void downloadedPlanIsSharedAsContentUri() {
        Context context = ApplicationProvider.getApplicationContext();
        // The authority has to match a FileProvider declared for the app, otherwise getUriForFile
        // throws IllegalArgumentException.
        String authority = new VVSMobilAppConfig().ProviderAuthority;
        File plan = new File(new File(context.getFilesDir(), "pdf"), "netzplan.pdf");

        Uri uri = FileProvider.getUriForFile(context, authority, plan);

        assertEquals("content", uri.getScheme());
        assertEquals("com.ixvatro.VVSMobil.pdf.provider", uri.getAuthority());
        // The path starts with /pdf, the segment that the provider's path configuration gives to
        // the pdf folder under filesDir.
        assertEquals("/pdf/netzplan.pdf", uri.getPath());
    }
}
