package de.rendavia.mticket.ticket.pager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.BeaconTicketInspection;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider;
import de.rendavia.mticket.view.pageindicator.RenteroCirclePageIndicator;
import de.rentero.mobile.android.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Responsible for displaying a view pager with different ticket representations that can be viewed by swiping.
 */
public class TicketPager extends RelativeLayout {

    private static final String TAG = "TicketPager";

    // Update frequency for ticket security (10 seconds) in ms
    private static final long BARCODE_UPDATE_FREQUENCY = 10 * 1000;

    private ViewPager mPager;
    private RenteroCirclePageIndicator mPageIndicator;

    private TicketPagerAdapter mPagerAdapter;

    private TicketViewPageTracker mPageViewTracker;

    private BeaconTicketInspection mBeaconTicketInspection;

    /**
     * Content handed to the security provider. Each update task copies it when created, so a new
     * value only takes effect once a new task starts.
     */
    private String mAztecContent;
    private Timer mTimer;
    private UpdateAztecImageTask mUpdateTask;
    /**
     * True only when the ticket meta enables security and has a device identifier. It is set in
     * configure.
     */
    private boolean isTicketSecurityEnabled = false;

    private View.OnClickListener mOnWebviewClickListener;

    public TicketPager(Context context) {
        super(context);
        setup();
    }

    public TicketPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * The secured code is refreshed only while the window has focus. Losing focus stops the timer,
     * and regaining it starts a new one that runs at once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (BackendManager.getActiveBackend().hasTicketSecurityProvider() && isTicketSecurityEnabled) {
            if (hasWindowFocus) {
                startUpdateImageTask();
            } else {
                stopUpdateImageTask();
            }
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * This method starts a new task to update the aztec image
     * in specific intervals
     */
    private void startUpdateImageTask() {
        // Keeps at most one timer: once both timer and task exist, further calls do nothing. The
        // first run is immediate (delay 0), then one every 10,000 ms.
        if (mTimer == null || mUpdateTask == null) {
            mTimer = new Timer();
            mUpdateTask = new UpdateAztecImageTask(mAztecContent);
            mTimer.scheduleAtFixedRate(mUpdateTask, 0, BARCODE_UPDATE_FREQUENCY);
        }
    }

    /**
     * This method stops the update aztec image task
     */
    private void stopUpdateImageTask() {
        // The task is cancelled before its timer, and purge drops cancelled tasks. Nulling both
        // fields lets the next start create fresh ones. Calling this while nothing runs is
        // harmless.
        if (null != mUpdateTask) {
            mUpdateTask.cancel();
            mUpdateTask = null;
        }
        if (null != mTimer) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Inflates into this layout (attachToRoot true), so the children can be found right after.
     */
    private void setup() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.eos_ms_rentero_ticket_pager, this, true);

        mPager = (ViewPager) findViewById(R.id.rentero_ticket_view_pager);
        mPageIndicator = findViewById(R.id.rentero_ticket_page_indicator);

        // Beacon inspection is set up only if the backend offers it and coarse location was
        // granted at construction time. Otherwise the field stays null and all listener calls are
        // skipped.
        if(BackendManager.getActiveBackend().hasFeatureBeaconTicketInspection()
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mBeaconTicketInspection = BeaconTicketInspection.getInstance();
        }
    }

    /**
     * Configures the ViewPager and its management.
     *
     * @param activity   The activity.
     * @param ticketMeta MetaData of the ticket ({@link BaseTicketMeta})
     * @param ticketTemplate The ticket template ({@link BaseTicketTemplate})
     * @param aztecContent The content of the displayed AZTEC code
     * @param dynamicColor The dynamic color handed to the pager adapter
     */
    public void configure(final Activity activity, final BaseTicketMeta ticketMeta, final BaseTicketTemplate ticketTemplate, final String aztecContent, final String dynamicColor) {

        mAztecContent = aztecContent;
        isTicketSecurityEnabled = ticketMeta.isTicketSecurityEnabled() && ticketMeta.hasDeviceIdentifier();

        mPager.setBackground(getBackgroundDrawable(ticketTemplate));
        // The adapter is created only on the first call. Later calls only notify it and do not
        // pass it their new meta, template or color. The webview listener must be set before the
        // first call, because it is handed over only here.
        if (mPagerAdapter == null) {
            mPagerAdapter = new TicketPagerAdapter(activity, ticketMeta, ticketTemplate, dynamicColor);
            mPagerAdapter.setOnWebviewClickListener(mOnWebviewClickListener);
            mPager.setAdapter(mPagerAdapter);

            if(mBeaconTicketInspection != null) {
                mBeaconTicketInspection.addTicketInspectionListener(activity, mPagerAdapter);
            }
        } else {
            mPagerAdapter.notifyDataSetChanged();
        }


        // The tracker is rebuilt on every call with the current page count.
        mPageViewTracker = new TicketViewPageTracker(activity, mPagerAdapter.getCount());
        mPageIndicator.setOnPageChangeListener(mPageViewTracker);

        // show indicator if more than one page exists
        if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1) {
            mPageIndicator.setViewPager(mPager);
            mPageIndicator.setFillColor(getPagerIndicatorFillColor(ticketMeta, ticketTemplate));
        } else {
            mPageIndicator.setVisibility(View.GONE);
        }

        // Refreshing needs both a security provider in the backend and security enabled for this
        // ticket.
        if (BackendManager.getActiveBackend().hasTicketSecurityProvider() && isTicketSecurityEnabled) {
            startUpdateImageTask();
        }

        // ensure that the first page is viewed in any case
        mPageViewTracker.onPageSelected(0);
    }

    /**
     * Decodes the base64 background image of the template, falling back to a placeholder pixel.
     *
     * @param ticketTemplate The ticket template ({@link BaseTicketTemplate})
     * @return {@link Drawable}
     */
    public Drawable getBackgroundDrawable(BaseTicketTemplate ticketTemplate){
        // Starts from the fallback pixel. It is replaced only when the template carries an image
        // and decoding does not throw; invalid base64 is logged and the fallback is kept.
        BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.eos_ms_fallback_pixel, null);

        if ((ticketTemplate.getContent() != null) && (ticketTemplate.getContent().getBackgroundImage() != null)) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(ticketTemplate.getContent().getBackgroundImage(), Base64.DEFAULT));
                Bitmap bitmap = BitmapFactory.decodeStream(bais);

                drawable = new BitmapDrawable(getResources(), bitmap);
                bais.close();
            } catch (Exception e) {
                LogCat.stackTrace(TAG, e);
            }
        }

        return drawable;
    }

    /**
     * Provides the pager-indicator fill-color
     * @param ticketMeta {@link BaseTicketMeta}
     * @param ticketTemplate {@link BaseTicketTemplate}
     * @return int fill-color of the pager-indicator.
     */
    public int getPagerIndicatorFillColor(BaseTicketMeta ticketMeta, BaseTicketTemplate ticketTemplate){
        // Black unless the header background is a color or a gradient; a gradient gives its first
        // color. The template content and header are used without null checks, and a gradient
        // needs at least one color.
        int defaultColor = Color.BLACK;
        // A header of rows (TicketHeader2) has no five-area compilation to take the color from.
        if (!(ticketTemplate.getContent().getHeader() instanceof TicketHeader)) {
            return defaultColor;
        }
        TicketHeader ticketHeader = (TicketHeader) ticketTemplate.getContent().getHeader();
        // The compilation depends on the ticket state at call time and the header warn time, so
        // the color matches the header shown at that moment.
        TicketHeaderCompilation ticketHeaderCompilation = ticketMeta.getTicketState(getContext(), ticketHeader.getWarnTime())
                .getTicketHeaderCompilation(ticketHeader);

        //set fill color for indicator according to header background color
        if (ticketHeaderCompilation.getBackground() instanceof TicketHeaderContentColor) {
            defaultColor = GraphicUtils.parseColor(((TicketHeaderContentColor) ticketHeaderCompilation.getBackground()).getColor());
        }

        //set fill color for indicator according to header background gradient
        if (ticketHeaderCompilation.getBackground() instanceof TicketHeaderContentGradient) {
            defaultColor = GraphicUtils.parseColor(((TicketHeaderContentGradient) ticketHeaderCompilation.getBackground()).getColors().get(0));
        }

        return defaultColor;
    }


    @Override
    protected void onDetachedFromWindow() {
        // The adapter is detached from the pager, and the same adapter instance that was added is
        // removed as a beacon listener.
        if (mPager != null) {
            // release the adapter
            mPager.setAdapter(null);
        }

        if (mBeaconTicketInspection != null) {
            mBeaconTicketInspection.removeTicketInspectionListener(getContext(), mPagerAdapter);
        }
        stopUpdateImageTask();
        super.onDetachedFromWindow();
    }

    public void setOnWebviewClickListener(View.OnClickListener onClickListener) {
        this.mOnWebviewClickListener = onClickListener;
    }

    /**
     * Task class for updating the ticket security stuff
     *
     */
    private class UpdateAztecImageTask extends TimerTask {

        /**
         * Runs on the Timer's background thread, not the UI thread.
         */
        private static final String TAG = "UpdateAztecImageTask";

        private final String mAztecContent;

        private UpdateAztecImageTask(final String aztecContent) {
            this.mAztecContent = aztecContent;
        }

        @Override
        public void run() {
            try {
                // name the timer thread and raise its priority
                final Thread currentThread = Thread.currentThread();
                currentThread.setName(TAG);
                currentThread.setPriority(Thread.MAX_PRIORITY);

                final TicketSecurityProvider ticketSecurityProvider = BackendManager.getActiveBackend().getTicketSecurityProvider(getContext());
                // Skips the run when there is no provider or no content.
                if (ticketSecurityProvider != null && mAztecContent != null) {
                    final Bitmap aztecBitmap = ticketSecurityProvider.getSecuredTicketBitmap(getContext(), mAztecContent, null);
                    final String base64EncodedBitmap = convertBitmapToBase64(aztecBitmap);
                    // The adapter updates views, so the image is posted to the UI thread.
                    post(() -> mPagerAdapter.updateAztecImage(base64EncodedBitmap));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Converts a bitmap to a base64 encoded png string.
         * @param bitmap The bitmap that should be turned into a base64 encoded string.
         * @return The base64 encoded string
         */
        private String convertBitmapToBase64(Bitmap bitmap) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // PNG is lossless, so the quality value of 100 has no effect. NO_WRAP yields a single
            // line with no line breaks.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();

            return Base64.encodeToString(byteArray, Base64.NO_WRAP);
        }
    }

}
