package de.rendavia.mticket.ticket.pager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import de.rendavia.mticket.beacon.BeaconScanResult;
import de.rendavia.mticket.beacon.BeaconTicketInspectionListener;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.BaseTicketTemplateContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The pages of a ticket template, each an HTML page in a WebView. Before a page is shown its
 * placeholders are filled: "{css}" with the global style sheet and the one of the ticket's
 * current state, "{dynamic_color}" with the colour of the week, "{aztec_barcode}" with the
 * secured barcode image (base64 PNG) once there is one, and "{key}" with the ticket's own
 * substitutions.
 */
public class TicketPagerAdapter extends PagerAdapter implements BeaconTicketInspectionListener {

    private static final String PLACEHOLDER_CSS = "{css}";
    private static final String PLACEHOLDER_DYNAMIC_COLOR = "{dynamic_color}";
    private static final String PLACEHOLDER_AZTEC = "{aztec_barcode}";
    /** Body class set while a ticket inspection is near, for the template's style sheets. */
    private static final String INSPECTION_CLASS = "inspection";

    private final Activity mActivity;
    private final BaseTicketMeta mTicketMeta;
    private final BaseTicketTemplate mTicketTemplate;
    private final String mDynamicColor;
    private final List<WebView> mPageViews = new ArrayList<>();
    private View.OnClickListener mOnWebviewClickListener;
    private String mAztecImage;
    private boolean mInspectionInProgress;

    public TicketPagerAdapter(Activity activity, BaseTicketMeta ticketMeta, BaseTicketTemplate ticketTemplate, String dynamicColor) {
        mActivity = activity;
        mTicketMeta = ticketMeta;
        mTicketTemplate = ticketTemplate;
        mDynamicColor = dynamicColor;
    }

    public void setOnWebviewClickListener(View.OnClickListener onWebviewClickListener) {
        mOnWebviewClickListener = onWebviewClickListener;
    }

    private List<String> getPages() {
        final BaseTicketTemplateContent content = mTicketTemplate.getContent();
        if (content == null || content.getPages() == null) {
            return Collections.emptyList();
        }
        return content.getPages();
    }

    @Override
    public int getCount() {
        return getPages().size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final WebView webView = new WebView(mActivity);
        webView.setTag(position);
        final int touchSlop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
        final float[] down = new float[2];
        // A WebView takes the touches itself, so a tap is told apart here and passed on as a
        // click; the WebView still gets every touch.
        webView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getX();
                down[1] = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && mOnWebviewClickListener != null
                    && Math.abs(event.getX() - down[0]) < touchSlop && Math.abs(event.getY() - down[1]) < touchSlop
                    && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                mOnWebviewClickListener.onClick(v);
            }
            return false;
        });
        loadPage(webView, position);
        container.addView(webView);
        mPageViews.add(webView);
        return webView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        final WebView webView = (WebView) object;
        mPageViews.remove(webView);
        container.removeView(webView);
        webView.destroy();
    }

    /**
     * Every page is built again on a change, so that the pages show the current state.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    /**
     * Shows the new secured barcode (base64 PNG) on every page.
     */
    public void updateAztecImage(String base64EncodedBitmap) {
        mAztecImage = base64EncodedBitmap;
        for (WebView webView : mPageViews) {
            loadPage(webView, (Integer) webView.getTag());
        }
    }

    @Override
    public void onTicketInspectionInProgress(BeaconScanResult result) {
        mInspectionInProgress = true;
        for (WebView webView : mPageViews) {
            loadPage(webView, (Integer) webView.getTag());
        }
    }

    @Override
    public void onTicketInspectionFinished() {
        mInspectionInProgress = false;
        for (WebView webView : mPageViews) {
            loadPage(webView, (Integer) webView.getTag());
        }
    }

    private void loadPage(WebView webView, int position) {
        webView.loadDataWithBaseURL(null, createPageHtml(position), "text/html", "utf-8", null);
    }

    String createPageHtml(int position) {
        String html = getPages().get(position);
        html = html.replace(PLACEHOLDER_CSS, getStyleSheet());
        if (mDynamicColor != null) {
            html = html.replace(PLACEHOLDER_DYNAMIC_COLOR, mDynamicColor);
        }
        if (mAztecImage != null) {
            html = html.replace(PLACEHOLDER_AZTEC, mAztecImage);
        }
        final Map<String, String> substitutions = mTicketMeta.getTemplatePlaceholderSubstitutions();
        if (substitutions != null) {
            for (Map.Entry<String, String> substitution : substitutions.entrySet()) {
                html = html.replace("{" + substitution.getKey() + "}", String.valueOf(substitution.getValue()));
            }
        }
        if (mInspectionInProgress) {
            html = html.replaceFirst("<body", "<body class=\"" + INSPECTION_CLASS + "\"");
        }
        return html;
    }

    /**
     * The global style sheet followed by the one of the ticket's current state.
     */
    private String getStyleSheet() {
        final BaseTicketTemplateContent content = mTicketTemplate.getContent();
        final Map<String, String> styles = content.getStyles();
        if (styles == null) {
            return "";
        }
        final StringBuilder css = new StringBuilder();
        if (styles.get(BaseTicketTemplateContent.STYLE_GLOBAL) != null) {
            css.append(styles.get(BaseTicketTemplateContent.STYLE_GLOBAL)).append('\n');
        }
        if (content.getHeader() != null) {
            final String state = mTicketMeta.getTicketState(mActivity, content.getHeader().getWarnTime())
                    .getKind().name().toLowerCase(Locale.ROOT);
            if (styles.get(state) != null) {
                css.append(styles.get(state)).append('\n');
            }
        }
        return css.toString();
    }
}
