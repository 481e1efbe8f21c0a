/*
 * Hosts a `WebView` that loads a URL from the fragment arguments, with a headline and optional
 * share and print menu items. In `onCreateView` the subclass's `EosWebViewClient` and the web view
 * settings are installed before the first load, or before a saved state is restored. The client
 * reports page start and finish back here to show or hide the loading container. Main-frame
 * network failures arrive through `onErrorOccurred` and open a retry dialog. From `onStart` to
 * `onStop` the back key first walks the web history, and `onDestroyView` clears stored form data
 * and HTTP auth credentials.
 */
package de.rendavia.mticket.fragment.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.webview.DarkModeWebViewExtension;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rentero.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must supply the web view client. They can override `getAdditionalHttpHeaders`, and
 * they can add `ZOOM_ENABLED` or `ZOOM_DENSITY` to the arguments to change zoom behaviour.
 */
public abstract class BaseWebFragment extends BaseFragment implements View.OnTouchListener, RenteroActivity.OnBackPressedListener,
        EosInterfaces.OnErrorOccurredListener, EosInterfaces.WebViewPageLoadingListener {
    public static final String TAG = BaseWebFragment.class.getSimpleName();

    private static final String SHOW_PRINT_BUTTON = "print";
    private static final String SHOW_SHARE_BUTTON = "share";
    // bundle attributes
    protected static final String ZOOM_ENABLED = "zoom_enabled";
    protected static final String ZOOM_DENSITY = "zoom_density";
    private static final String URL = "redirect_url";
    private static final String HEADLINE = "headline";
    //Web
    private WebView mWebView;
    private View loadingView;

    public BaseWebFragment() {
        super();
    }

    public BaseWebFragment(String url) {
        this(url, "", false, false);
    }

    public BaseWebFragment(String url, String headline) {
        this(url, headline, false, false);
    }

    /**
     * The four values go into the bundle from `initArguments` under the keys above. `getUrl`,
     * `getHeadline`, `hasPrintButton` and `hasShareButton` read them back through `getArguments`.
     */
    public BaseWebFragment(String redirect_url, String headline, boolean print, boolean share) {
        super();

        // store redirect url and headline in a bundle
        Bundle bundle = initArguments();
        bundle.putString(URL, redirect_url);
        bundle.putString(HEADLINE, headline);
        bundle.putBoolean(SHOW_PRINT_BUTTON, print);
        bundle.putBoolean(SHOW_SHARE_BUTTON, share);
    }

    /**
     * <p>
     * Implement this method if you need to fill the http header on loading any url.
     * </p>
     *
     * @return Map containing http header, if not needed return empty map
     */
    @NonNull
    public Map<String, String> getAdditionalHttpHeaders() {
        // A new empty map is returned, so by default no extra headers are sent.
        return new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.eos_ms_fragment_view_web, container, false);

        mWebView = root.findViewById(R.id.rentero_webview);
        loadingView = root.findViewById(R.id.loadingContainer);

        String url = getUrl();
        // Configuration must come before loading or restoring. Otherwise the first page would load
        // without the custom client, JavaScript or cookie settings.
        configureWebView();

        // restore a saved state, otherwise load the url if there is one
        if (savedInstanceState != null) {
            // On recreation the saved history and page are restored, not reloaded. The extra
            // headers are sent only on the initial `loadUrl`.
            mWebView.restoreState(savedInstanceState);
        } else if (url != null) {
            mWebView.loadUrl(url, getAdditionalHttpHeaders());
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Done here, not in `onCreateView`, because the menu provider is bound to the view
        // lifecycle owner, which exists only once the view has been created.
        setMenuItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a stopped fragment does not intercept the back key.
        mActivity.setLocalOnBackPressedListener(this);
    }

    @Override
    public void onStop() {
        mActivity.unsetLocalOnBackPressedListener(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LogCat.v(TAG, "onSaveInstanceState");

        // Writes the web view history into the same bundle that `onCreateView` restores from. The
        // cookie flush persists cookies that are still only in memory.
        mWebView.saveState(outState);
        CookieManager.getInstance().flush();
    }

    @Override
    public void onDestroyView() {
        // Form data and HTTP auth username and password entries are removed whenever the view is
        // torn down, so they do not outlive this screen.
        final WebViewDatabase wvd = WebViewDatabase.getInstance(getActivity());

        if (wvd != null) {
            if (wvd.hasFormData()) {
                wvd.clearFormData();
            }

            if (wvd.hasHttpAuthUsernamePassword()) {
                wvd.clearHttpAuthUsernamePassword();
            }
        }

        if (this.mWebView != null) {
            this.mWebView.stopLoading();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Focus is requested on touch down or up so inputs inside the page can receive keyboard
        // input. Returning false lets the `WebView` still handle the touch itself.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && v != null && !v.hasFocus()) {
            v.requestFocus();
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the web history had a previous page and consumed the back press.
        // Otherwise it returns false, so the default back handling runs.
        return goBackInWebview();
    }

    protected boolean goBackInWebview() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * pops the fragment from backstack, handling both cases (popping regular
     * transaction or sub_fragmentmanger case)
     */
    protected void goBack() {
        popBackStackOrFinishActivity();
    }

    protected abstract EosWebViewClient getWebViewClient();

    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView() {
        if (mWebView != null) {
            EosWebViewClient mWebViewClient = getWebViewClient();
            // If a subclass returns null, the web view keeps its default client, and the loading
            // container is never toggled because only the client calls back into this fragment.
            if (null != mWebViewClient) {
                mWebViewClient.setOnPageLoadingListener(this);
                this.mWebView.setWebViewClient(mWebViewClient);
            }

            new DarkModeWebViewExtension().extend(this.mWebView, getResources().getConfiguration().uiMode);

            this.mWebView.setWebChromeClient(new WebChromeClientExt());

            this.mWebView.setOnTouchListener(this);
            this.mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Pages are always fetched from the network, not from the cache.
            this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.mWebView.getSettings().setJavaScriptEnabled(true);
            this.mWebView.getSettings().setDomStorageEnabled(true);
            // All three zoom-related settings follow `isZoomEnabled`, and the on-screen zoom
            // buttons stay hidden even when pinch zoom is allowed.
            this.mWebView.getSettings().setBuiltInZoomControls(isZoomEnabled());
            this.mWebView.getSettings().setDisplayZoomControls(false);
            this.mWebView.getSettings().setSupportZoom(isZoomEnabled());
            this.mWebView.getSettings().setUseWideViewPort(isZoomEnabled());
            this.mWebView.getSettings().setDefaultZoom(getZoomDensity());
            this.mWebView.getSettings().setSaveFormData(false);

            WebView.setWebContentsDebuggingEnabled(false);

            // Cookies, including third-party ones, are accepted for this web view.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.mWebView, true);
        }
    }

    /**
     * Returns the webview.
     *
     * @return the webview; <b>may be null</b>
     */
    public WebView getWebview() {
        return this.mWebView;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setHeadline(getHeadline());
        getNavigationController().hide();
    }

    protected String getUrl() {
        String url = null;
        // Returns null when there are no arguments or no URL key. `onCreateView` then loads
        // nothing.
        if (hasArguments() && getArguments().containsKey(URL)) {
            url = getArguments().getString(URL);
        }
        return url;
    }

    /**
     * Return the headline.
     *
     * @return the headline; otherwise an empty string
     */
    protected String getHeadline() {
        // A stored null headline is also turned into an empty string, so `setupNavigation` never
        // gets null from here.
        if (hasArguments() && getArguments().containsKey(HEADLINE) && getArguments().getString(HEADLINE) != null) {
            return getArguments().getString(HEADLINE);
        } else {
            return "";
        }
    }

    protected boolean hasPrintButton() {
        if (hasArguments()) {
            // `getBoolean` returns false when the key is missing, so the button stays off unless
            // it was requested.
            return getArguments().getBoolean(SHOW_PRINT_BUTTON);
        }
        return false;
    }

    protected boolean hasShareButton() {
        if (hasArguments()) {
            return getArguments().getBoolean(SHOW_SHARE_BUTTON);
        }
        return false;
    }

    protected WebSettings.ZoomDensity getZoomDensity() {
        try {
            WebSettings.ZoomDensity mDefaultDensity = WebSettings.ZoomDensity.MEDIUM;
            if (hasArguments()) {
                if (getArguments().containsKey(ZOOM_DENSITY)) {
                    // `valueOf` needs the exact enum name. For example "FAR" gives FAR, but "far"
                    // or a null value throws, and the catch below falls back to MEDIUM.
                    return WebSettings.ZoomDensity.valueOf(getArguments().getString(ZOOM_DENSITY));
                }
            }
            return mDefaultDensity;
        } catch (Exception ex) {
            return WebSettings.ZoomDensity.MEDIUM;
        }
    }

    protected boolean isZoomEnabled() {
        if (hasArguments()) {
            if (getArguments().containsKey(ZOOM_ENABLED)) {
                // When the key is present, its stored value decides. When it is absent, the method
                // falls through to the default of true.
                return getArguments().getBoolean(ZOOM_ENABLED, true);
            }
        }
        return true;
    }


    private class WebChromeClientExt extends WebChromeClient {
        private long startTimestamp = 0L;
        private boolean startTimestampSet = false;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress reports are ignored while the fragment is not resumed.
            if (!isResumed()) {
                return;
            }

            // The start time is taken at the first report below 100 of a load. The flag is cleared
            // at 100, so the next load records a fresh start.
            if (newProgress == 100) {
                long stopTimestamp = System.currentTimeMillis();
                this.startTimestampSet = false;
            } else if (!this.startTimestampSet) {
                this.startTimestamp = System.currentTimeMillis();
                this.startTimestampSet = true;
            }
        }
    }

    @Override
    public void onErrorOccurred(HttpResponseStatus status) {
        int statusCode = status.getStatusCode();
        // Only host lookup, connect and timeout failures open the dialog. Any other error code
        // leaves the page as it is.
        if (statusCode == WebViewClient.ERROR_HOST_LOOKUP || statusCode == WebViewClient.ERROR_CONNECT
                || statusCode == WebViewClient.ERROR_TIMEOUT) {
            // The web view stays hidden while the dialog is shown. It is made visible again
            // whichever button is pressed.
            mWebView.setVisibility(View.INVISIBLE);
            CustomErrorDialog cd = CustomErrorDialog.build(requireContext(), new HttpResponseStatus(2));
            cd.setPositiveButton(R.string.eos_ms_error_network_buy_timeout_retry, (dialog, which) -> {
                dialog.dismiss();
                mWebView.reload();
                mWebView.setVisibility(View.VISIBLE);
            }).setNegativeButton(R.string.eos_ms_error_network_buy_timeout_cancel, (dialog, which) -> {
                mWebView.setVisibility(View.VISIBLE);
                // Cancel leaves the screen through `popBackStackOrFinishActivity`.
                goBack();
            }).setNeutralButton(null, null)
                    .setCancelable(false)
                    .show();
        }
    }

    private void setMenuItems() {
        requireActivity().addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // The shared menu is inflated and then trimmed: the info item is always removed,
                // and share and print are removed unless their arguments enable them.
                menuInflater.inflate(R.menu.eos_ms_customer_consent, menu);
                menu.removeItem(R.id.rentero_main_menu_info);

                if (!hasShareButton()) {
                    menu.removeItem(R.id.action_customer_consent_share);
                }

                if (!hasPrintButton()) {
                    menu.removeItem(R.id.action_customer_consent_print);
                }

            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.action_customer_consent_share) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.eos_ms_rentero_app_name) + " " + getWebview().getTitle());
                    // The shared text is the URL from the arguments, not the page the user may
                    // have navigated to since.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getUrl());
                    startActivity(Intent.createChooser(sendIntent, "Share URL"));
                    return true;
                } else if (id == R.id.action_customer_consent_print) {
                    EosWebViewClient printClient = getWebViewClient();
                    // Printing happens only after the client has reported `onPageFinished` for the
                    // current load. A tap during loading does nothing.
                    if (printClient != null && printClient.isPageLoadComplete()) {
                        printClient.createWebPrintJob(getWebview());
                    }
                    return true;
                }
                return true;
            }
        }, this.getViewLifecycleOwner(), Lifecycle.State.STARTED);
    }

    @Override
    public void onPageLoadingStarted() {
        // Called by the `EosWebViewClient` from `onPageStarted`, and paired with `onPageFinished`
        // through the next method.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageLoadingFinished() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
