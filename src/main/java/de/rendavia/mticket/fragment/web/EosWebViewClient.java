/*
 * Handles web view navigation and errors for `BaseWebFragment` pages. It intercepts mailto, tel
 * and PDF links, and blocks navigation while offline. It answers HTTP auth challenges with stored
 * credentials looked up asynchronously. It cancels SSL errors and shows a single dialog that
 * closes the screen. Page start and finish flip `mPageLoadComplete` and notify the loading
 * listener, and main-frame errors go to the error listener. Printing is offered through
 * `createWebPrintJob`, which the fragment calls once loading is complete.
 */
package de.rendavia.mticket.fragment.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogMessageRepositoryWrapper;
import de.rendavia.mticket.model.log.GelfLogMessage;
import de.rendavia.mticket.model.manifest.HtaccessLoadedCallback;
import de.rendavia.mticket.model.manifest.HtaccessRepositoryWrapper;
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rentero.mobile.android.R;

import java.util.List;

public class EosWebViewClient extends WebViewClient implements EosInterfaces.OnErrorOccurredListener, HtaccessLoadedCallback {

    private static final String TAG = "EosWebViewClient";
    private final Context mContext;
    private final DismissWebViewFragmentListener callback;
    /**
     * Keeps the certificate dialog to one per client instance, even when several resources fail on
     * the same page.
     */
    private boolean sslErrorHandled = false;
    private EosInterfaces.OnErrorOccurredListener listenerFragment;
    private EosInterfaces.WebViewPageLoadingListener loadingListener;
    /**
     * Set to false in `onPageStarted` and to true in `onPageFinished`. The fragment checks it
     * before printing.
     */
    private boolean mPageLoadComplete;
    //.htaccess credentials
    private HttpAuthHandler mHandler;
    /**
     * Copied from the latest auth request so `onHtaccessLoaded` can name the host and realm in its
     * log messages.
     */
    private String mHost;
    private String mRealm;

    public EosWebViewClient(Context context, DismissWebViewFragmentListener callback) {
        this.mContext = context;
        this.callback = callback;
    }

    public void setOnErrorListener(EosInterfaces.OnErrorOccurredListener listenerFragment) {
        this.listenerFragment = listenerFragment;
    }

    public void setOnPageLoadingListener(EosInterfaces.WebViewPageLoadingListener loadingListeners) {
        this.loadingListener = loadingListeners;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        String url = request.getUrl().toString();

        // While offline, every link navigation is swallowed by returning true, so the current page
        // stays shown.
        if (!DeviceUtils.isConnectedToInternet(this.mContext)) {
            return true;
        }

        if (url.startsWith("mailto:")) {
            createEmail("receiver=" + url.substring(7) + ";");
            return true;

        } else if (url.startsWith("tel:")) {
            // Returning true keeps the web view from trying to load tel links.
            return true;
        }

        // google can display pdf in webview
        if (url.endsWith("pdf") && !url.contains("docs.google.com")) {
            view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
            return true;
        }

        return false;
    }

    private void createEmail(String url) {
        String[] splittedUrl = url.split("[;?&]");
        String receiver = "";
        String subject = "";

        for (String p : splittedUrl) {
            String[] s = p.split("=");

            if (s.length == 2) {
                if (s[0].equals("receiver"))
                    receiver = s[1];

                if (s[0].equals("subject"))
                    subject = s[1];
            }
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{receiver});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // Started from the client's context, with a chooser so the user picks the mail app.
        mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    void createWebPrintJob(WebView webView) {
        LogCat.i(TAG, "createWebPrintJob");
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        String jobName = mContext.getString(R.string.eos_ms_rentero_app_name) + " " + webView.getTitle();
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // The print attributes are A4 paper, 600 by 600 dpi and no minimum margins. The job name
        // is the app name plus the page title.
        PrintAttributes.Builder printBuilder = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter, printBuilder.build());
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The credential lookup answers later. Each answer sets the fields to its own request
        // just before onHtaccessLoaded handles it.
        new HtaccessRepositoryWrapper(mContext).getAllWithMatchingHostAndRealmAsync(entries -> {
            mHandler = handler;
            mHost = host;
            mRealm = realm;
            onHtaccessLoaded(entries);
        }, host, realm);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The request is always cancelled, so a page with a certificate error never loads.
        handler.cancel();
        if (!this.sslErrorHandled) {
            showCertDialog(error);
            this.sslErrorHandled = true;
        }
    }

    private void showCertDialog(final SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String message = mContext.getString(R.string.eos_ms_ssl_error_msg_pre) + "\n" + getErrorMessageFromError(error);
        // Dismissing the dialog, whether by its button or otherwise, tells the callback to close
        // the web view fragment.
        builder.setTitle(R.string.eos_ms_ssl_error_title).setMessage(message).setPositiveButton(R.string.eos_ms_ssl_error_btn_negative, null).setOnDismissListener(dialog -> callback.dismissWebViewFragment()).show();

        // The tracked message is the same text the user sees.
        Tracking.getTracker().trackErrorEvent("global", message);
    }

    private String getErrorMessageFromError(SslError sslError) {
        String message;
        switch (sslError.getPrimaryError()) {
            case SslError.SSL_EXPIRED:
                message = mContext.getString(R.string.eos_ms_ssl_error_msg_expired);
                break;

            case SslError.SSL_IDMISMATCH:
                message = mContext.getString(R.string.eos_ms_ssl_error_msg_id_mismatch);
                break;

            case SslError.SSL_NOTYETVALID:
                message = mContext.getString(R.string.eos_ms_ssl_error_msg_not_yet_valid);
                break;

            case SslError.SSL_UNTRUSTED:
                message = mContext.getString(R.string.eos_ms_ssl_error_msg_untrusted);
                break;

            default:
                // Unknown error types show their numeric code inside the generic message.
                message = mContext.getString(R.string.eos_ms_ssl_error_msg_unknown, Integer.toString(sslError.getPrimaryError()));
                break;
        }
        return message;
    }

    @Override
    public void onPageStarted(final WebView view, String url, final Bitmap favicon) {
        // gibt es ein Cookie?
        String cookie = CookieManager.getInstance().getCookie(url);

        mPageLoadComplete = false;

        if (null != loadingListener) {
            this.loadingListener.onPageLoadingStarted();
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        mPageLoadComplete = true;

        if (null != loadingListener) {
            loadingListener.onPageLoadingFinished();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only failures of the main page are reported, and loading is stopped first. Failed
        // subresources such as images are ignored.
        if (this.listenerFragment != null && request.isForMainFrame()) {
            view.stopLoading();

            this.listenerFragment.onErrorOccurred(new HttpResponseStatus(error.getErrorCode()));
        }
    }

    @Override
    public void onErrorOccurred(HttpResponseStatus status) {
        // Nothing to do. Handled via BaseWebFragment
    }

    public boolean isPageLoadComplete() {
        return mPageLoadComplete;
    }

    @Override
    public void onHtaccessLoaded(List<? extends SimpleHtaccessStorageEntry> htaccessStorageEntries) {
        // The first stored entry for the host and realm is used. With no entries, a warning is
        // logged locally and also stored as a `GelfLogMessage`, and then the challenge is
        // cancelled so the page shows its auth failure.
        if (htaccessStorageEntries.size() >= 1) {
            SimpleHtaccessStorageEntry entry = htaccessStorageEntries.get(0);
            mHandler.proceed(entry.getUsername(), entry.getPassword());
        } else {
            LogCat.w(TAG, "onReceivedHttpAuthRequest: No HtaccesStorageEntry found for host " + mHost + " with realm \"" + mRealm + "\"");

            GelfLogMessage logMessage = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_WARNING, "Found no HtaccessStorageEntries", mContext);
            logMessage.setMessage("Found no HtaccessStorageEntries for host " + mHost + " with realm \"" + mRealm + "\"");

            LogMessageRepositoryWrapper logMessageRepositoryWrapper = new LogMessageRepositoryWrapper(mContext);
            logMessageRepositoryWrapper.insertLogMessage(logMessage);

            mHandler.cancel();
        }
    }

}
