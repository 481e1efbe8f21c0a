/*
 * Dialog fragment that shows a bundled HTML page in a WebView. onCreateDialog builds the Dialog
 * from the dialog_whats_new layout, onCreateView sizes its window, onActivityCreated loads the
 * page from the app assets once the dialog exists, and onDestroy releases the WebView.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvatro.stuttgartjourneyplanner.R;

public class WhatsNewFeatureDialog extends DialogFragment {

    private WebView dialogWhatsNewWebView;
    private Dialog whatsNewDialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Kept in a field because the later lifecycle methods reach the window and the WebView
        // through it.
        this.whatsNewDialog = new Dialog(requireContext());
        this.whatsNewDialog.setContentView(R.layout.dialog_whats_new);

        return this.whatsNewDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window takes the full width, takes its height from the content, and is centred
        // horizontally.
        this.whatsNewDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.whatsNewDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.dialogWhatsNewWebView = this.whatsNewDialog.findViewById(R.id.dialog_whats_new_webview);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        this.dialogWhatsNewWebView.setWebViewClient(new WebViewClient());
        this.dialogWhatsNewWebView.loadUrl("file:///android_asset/Onboarding/index.html");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroying the WebView releases its resources when the fragment goes away.
        this.dialogWhatsNewWebView.destroy();
    }
}
