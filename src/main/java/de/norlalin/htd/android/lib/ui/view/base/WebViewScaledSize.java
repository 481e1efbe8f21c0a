/*
 * Hosts a WebView inflated from a layout, set up for single-column layout with JavaScript on and
 * scrollbars hidden. A WebViewClient installed at inflation routes two events to listeners held in
 * fields. Page completion goes to the PageFinishedListener, and navigation goes to the
 * UrlOverrideListener, which may take it over. The client reads those fields on each event, so
 * listeners may be set or replaced at any time after construction.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.listener.UrlOverrideListener;

public class WebViewScaledSize extends InflatedFrameLayout
{
    public WebView webView;
    public PageFinishedListener pageFinishedListener;
    public UrlOverrideListener urlOverrideListener;

    public WebViewScaledSize(final Context context)
    {
        super(context);
    }

    public WebViewScaledSize(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WebViewScaledSize(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Static accessors that the anonymous client uses to read the current listener at each
     * callback.
     */
    public static PageFinishedListener getPageFinishedListener(final WebViewScaledSize view)
    {
        return view.pageFinishedListener;
    }

    public static UrlOverrideListener getUrlOverrideListener(final WebViewScaledSize view)
    {
        return view.urlOverrideListener;
    }

    @Override
    public void onViewInflated(final View view, final AttributeSet attrs)
    {
        this.webView = view.findViewById(R.id.web_view);
        final WebSettings settings = this.webView.getSettings();
        settings.setAppCacheEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        // SINGLE_COLUMN lays content out in one column as wide as the view, which works with the
        // hidden scrollbars to keep pages within the frame.
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Without a listener, the page-finished event is dropped.
                if (getPageFinishedListener(WebViewScaledSize.this) != null) {
                    getPageFinishedListener(WebViewScaledSize.this).onPageFinished();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url)
            {
                // Returning true stops the WebView from loading the URL itself once onOverride has
                // handled it. Returning false, including when no listener is set or shouldOverride
                // declines, lets the WebView load the URL as usual.
                if (getUrlOverrideListener(WebViewScaledSize.this) != null && getUrlOverrideListener(WebViewScaledSize.this).shouldOverride(url))
                {
                    getUrlOverrideListener(WebViewScaledSize.this).onOverride(url);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.view_web_scale_size;
    }

    public void loadUrl(String url)
    {
        webView.loadUrl(url);
    }

    public void setOverrideUrlListener(UrlOverrideListener listener)
    {
        this.urlOverrideListener = listener;
    }

    /**
     * Stores the listener called when a page finishes loading; the WebViewClient set at inflation
     * stays in place.
     */
    public void setWebClient(PageFinishedListener pageFinishedListener)
    {
        this.pageFinishedListener = pageFinishedListener;
    }

    public interface PageFinishedListener
    {
        void onPageFinished();
    }
}
