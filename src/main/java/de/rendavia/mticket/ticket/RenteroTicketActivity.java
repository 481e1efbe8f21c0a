/*
 * Shows one ticket and forwards user actions to a presenter, which it picks from the launching
 * intent's extras; this activity implements the TicketView callbacks that presenter drives.
 * setTemplate picks the layout, wires the toolbar and window insets, and starts a timer that fires
 * 500 ms after the current ticket state ends. When the timer fires, it asks the presenter to
 * refresh the template and then re-arms itself. The timer is cancelled when the window loses focus
 * and restarted when focus returns, while onStart catches a change that passed during that gap.
 * Tapping the ticket's web view toggles full screen brightness, which onPause resets, and the menu
 * actions launch another screen and close this one.
 */
package de.rendavia.mticket.ticket;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mobility.core.ui.DisplayableText;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.NetworkTimeUtils;
import de.rendavia.mticket.crypto.SymmetricKeyDecryption;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.dialog.CustomErrorDialog;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.internal.RenteroLibraryInternal;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeader2;
import de.rendavia.mticket.model.ticket.TicketTemplateDynamicColor;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.ticketstate.TicketState;
import de.rendavia.mticket.network.HttpUtils;
import de.rendavia.mticket.peer.ticket.TicketMetaRepositoryWrapperImpl;
import de.rendavia.mticket.peer.ticket.TicketRepositoryWrapperImpl;
import de.rendavia.mticket.services.resources.FileUtils;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.ticket.header.TicketHeader2Factory;
import de.rendavia.mticket.ticket.header.TicketHeaderView;
import de.rendavia.mticket.ticket.pager.TicketPager;
import de.rendavia.mticket.xixo.XiXoAccessor;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiButton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * The presenter calls back into this activity through the TicketView methods below; all
 * layout-dependent fields stay null until setTemplate has run.
 */
public class RenteroTicketActivity extends AppCompatActivity implements View.OnClickListener, TicketView {

    private static final String TAG = "RenteroTicketActivity";

    /**
     * Intent extra holding a regular ticket id; createTicketPresenter checks it before the
     * best-price key.
     */
    public static final String TICKET_ID = "ticket";
    public static final String BESTPRICE_TICKET_ID = "bestpriceTicket";

    private TicketPresenter mTicketPresenter;

    /**
     * mHandler, mTemplateUpdateRunnable and mNextChangeDate are shared by initTimer,
     * onWindowFocusChanged and onStart; a null mHandler means no update is scheduled.
     */
    private Handler mHandler;
    private Runnable mTemplateUpdateRunnable;
    private Date mNextChangeDate;

    private EosUiButton mActivationButton;
    private ViewGroup mNavigationContainer;
    private ViewGroup mTicketView;
    private ViewGroup mLoadingLayout;
    private ViewGroup mHeader;

    @Inject
    NetworkTimeUtils networkTimeUtils;

    private TicketPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection must finish before createTicketPresenter reads networkTimeUtils, and setTheme
        // must run before super.onCreate for the theme to apply to the created views.
        RenteroLibraryInternal.init(this);
        MainComponentLocator.getMainComponent(getApplicationContext()).inject(this);
        // Content draws edge to edge under the system bars, which is why the inset listeners in
        // setTemplate and setActivationPossible pad views themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setTheme(EosViewUtils.getActiveThemeId(this));
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Throws a RuntimeException when the intent carries neither ticket key, so the activity
        // cannot start without one.
        mTicketPresenter = createTicketPresenter();
        mTicketPresenter.loadTicket();
    }

    public void setStatusBarGradient() {
        Window window = getWindow();
        Drawable background;

        // if the phone is in dark mode, find the correct status bar related to the current backend
        @DrawableRes int identifier;
        // Night mode is read from the current configuration's uiMode bits, so it follows the
        // system setting.
        boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (isDarkMode) {
            // The drawable is looked up by the name the active backend supplies, so each backend
            // can ship its own light and dark status bar image.
            identifier = ResourceUtils.getIdentifier(getResources(), BackendManager.getActiveBackend().getStatusBarFileDark(), "drawable");
        } else {
            identifier = ResourceUtils.getIdentifier(getResources(), BackendManager.getActiveBackend().getStatusBarFile(), "drawable");
        }
        background = ResourcesCompat.getDrawable(getResources(), identifier, this.getTheme());

        // This flag is needed for the window background set next to be drawn behind the system
        // bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setBackgroundDrawable(background);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The timer can only be rebuilt once the presenter holds both meta and template; before
        // the first load, focus gain does nothing.
        if (hasFocus) {
            BaseTicketMeta meta = mTicketPresenter.getTicketMeta();
            BaseTicketTemplate template = mTicketPresenter.getTicketTemplate();
            if (meta == null || template == null) {
                return;
            }
            initTimer(meta, template);
        } else {
            // Nulling the handler makes the next initTimer call create a fresh one, and onStart
            // then relies on mNextChangeDate alone.
            if (mHandler != null) {
                mHandler.removeCallbacks(mTemplateUpdateRunnable);
                mHandler = null;
            }
        }
    }

    /**
     * Reads the ticket template colour file, AES-decrypts and gunzips it, parses it as a JSON list
     * of colours and returns the colour whose year and week match the current network time. It
     * returns null when the file is missing, the list is null or no entry matches.
     */
    @Nullable
    private String getDynamicColor() {
        InputStream is = null;
        try {
            is = new FileInputStream(FileUtils.getTicketTemplateColorFile(this));
        } catch (FileNotFoundException e) {
        }
        if (is == null) {
            return null;
        }
        // is stays open until the finally block closes it.
        byte[] bytes = HttpUtils.convertInputStreamToByteArray(is);

        String jsonString = null;
        try {
            // Decrypt with AES
            bytes = SymmetricKeyDecryption.decrypt(bytes, SymmetricKeyDecryption.getAESKey());

            // If decryption or gunzip throws an IOException, jsonString stays null, and Gson
            // returns null for it, so the method returns null below.
            jsonString = SymmetricKeyDecryption.gunzip(bytes);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Type collectionType = new TypeToken<ArrayList<TicketTemplateDynamicColor>>() {
        }.getType();
        List<TicketTemplateDynamicColor> dynamicColors = GsonUtils.getGson().fromJson(jsonString, collectionType);

        // Weeks start on Monday and the date comes from network time rather than the device clock,
        // so a wrong phone clock does not pick a different colour.
        Calendar now = Calendar.getInstance(Locale.GERMAN);
        now.setTimeInMillis(MainComponentLocator.getMainComponent(getApplicationContext()).getNetworkTimeUtils().getNetworkTime());
        now.setFirstDayOfWeek(Calendar.MONDAY);
        int actualYear = now.get(Calendar.YEAR);
        int actualWeek = now.get(Calendar.WEEK_OF_YEAR);
        // Aligns the year with the week number: for example, a late-December date that Calendar
        // puts in week 1 is matched against next year's week 1, and an early-January date in week
        // 52 or 53 against the previous year.
        if (actualWeek == 1 && now.get(Calendar.MONTH) == Calendar.DECEMBER) {
            actualYear++;
        } else if (actualWeek >= 52 && now.get(Calendar.MONTH) == Calendar.JANUARY) {
            actualYear--;
        }

        String actualColor = null;
        if (dynamicColors == null) return null;
        // The first entry that matches wins, so duplicate year and week entries after it are
        // ignored.
        for (TicketTemplateDynamicColor color : dynamicColors) {
            if (color.getYear() == actualYear && color.getWeek() == actualWeek) {
                actualColor = color.getColor();
                break;
            }
        }
        return actualColor;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If the scheduled change moment passed while the activity was stopped, the template is
        // refreshed right away instead of waiting for the timer.
        if (mNextChangeDate != null && mNextChangeDate.before(MainComponentLocator.getMainComponent(getApplicationContext()).getNetworkTimeUtils().getCurrentDate())) {
            mTicketPresenter.tryUpdateTicketTemplate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTicketPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Suppresses the transition animation unless the library flag enables animations.
        if (!RenteroLibraryInternal.sAnimationOnActivityChange) {
            overridePendingTransition(0, 0);
        }
        // Resetting here keeps full brightness from outlasting the ticket screen.
        restoreScreenBrightnessToUserDefault();
    }

    @Override
    protected void onDestroy() {
        // A TicketHeaderView gets its destroy hook; any other header is only dropped.
        if (mHeader instanceof TicketHeaderView) {
            ((TicketHeaderView) mHeader).destroy();
        } else {
            mHeader = null;
        }
        super.onDestroy();
    }

    private void toggleScreenMaxBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A positive value means the full-brightness override is active, since
        // BRIGHTNESS_OVERRIDE_NONE is negative, so each tap alternates between full brightness and
        // the user's setting.
        if (params.screenBrightness > 0) {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        }
        getWindow().setAttributes(params);
    }

    private void restoreScreenBrightnessToUserDefault() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
    }

    /**
     * A regular ticket id takes priority; the best-price purchase id is only read when that key is
     * absent.
     */
    private TicketPresenter createTicketPresenter() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String ticketId = extras.getString(TICKET_ID);
            if (ticketId != null) {
                return new RenteroTicketPresenter(this, getApplicationContext(), ticketId, new TicketMetaRepositoryWrapperImpl(this), new TicketRepositoryWrapperImpl(this), networkTimeUtils);
            } else {
                String bestpricePurchaseId = extras.getString(BESTPRICE_TICKET_ID);
                if (bestpricePurchaseId != null) {
                    return XiXoAccessor.INSTANCE.createTicketPresenter(this, this, bestpricePurchaseId);
                }
            }
        }
        throw new RuntimeException("No ticket_id found. You have to provide this argument here.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When neither option is possible, nothing is inflated and returning false keeps the menu
        // from being shown.
        final boolean requestReceiptPossible = mTicketPresenter.isRequestReceiptPossible();
        final boolean rebuyPossible = mTicketPresenter.isBuyAgainPossible();
        final boolean showMenu = requestReceiptPossible || rebuyPossible;

        if (showMenu) {
            getMenuInflater().inflate(R.menu.eos_ms_ticket_actions, menu);

            MenuItem item = menu.findItem(R.id.action_request_receipt);
            if (item != null) {
                item.setVisible(requestReceiptPossible);
            }

            item = menu.findItem(R.id.action_buy_again);
            if (item != null) {
                item.setVisible(rebuyPossible);
            }
        }
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The toolbar's home button behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (itemId == R.id.action_request_receipt) {
            // The item counts as handled even when the presenter has no purchase id, so nothing
            // else reacts to it.
            String purchaseId = mTicketPresenter.getPurchaseIdForReceipt();
            if (purchaseId != null) {
                requestReceipt(purchaseId);
            }
            return true;
        }
        if (itemId == R.id.action_buy_again) {
            TicketAction action = mTicketPresenter.getRebuyNextAction();
            if (action != null) {
                buyAgain(action);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_activation == v.getId()) {
            mTicketPresenter.activateReturnTrip();
        }
        if (v instanceof WebView) {
            toggleScreenMaxBrightness();
        }
    }

    /**
     * "rebuy_ticket" is passed along with the action when opening the product screen.
     */
    private void buyAgain(TicketAction action) {
        RenteroIntentBuilder builder = new RenteroIntentBuilder().privShowProduct(action, "rebuy_ticket");
        startMTicketAction(builder);
    }

    private void requestReceipt(String purchaseId) {
        RenteroIntentBuilder builder = new RenteroIntentBuilder().requestReceipt(purchaseId);
        startMTicketAction(builder);
    }

    /**
     * CLEAR_TOP plus finish() removes the ticket screen from the back stack, so Back does not
     * return to it after the receipt or rebuy flow.
     */
    private void startMTicketAction(@NonNull RenteroIntentBuilder builder) {
        Intent intent = builder.create(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Schedules one template refresh for 500 ms after the current ticket state ends, measured
     * against network time. For example, if the state ends at 12:00:00.000 and network time is
     * 11:59:58.000, the delay is 2500 ms. Nothing is scheduled when the template has expired, when
     * the state has no end, or when that moment has already passed.
     */
    private void initTimer(final BaseTicketMeta ticketMeta, final BaseTicketTemplate ticketTemplate) {
        if (ticketMeta.isTemplateExpired(getApplicationContext())) {
            return;
        }
        // The header's warn time feeds the state calculation, so a warning phase can end before
        // the validity itself does.
        TicketState ticketState = ticketMeta.getTicketState(this, ticketTemplate.getContent().getHeader().getWarnTime());
        if (ticketState.getEnd() == null) {
            return;
        }
        Date changeDate = ticketState.getEnd();
        mNextChangeDate = new Date(changeDate.getTime() + 500); // 500 ms after the end of the current state
        long dateDiff = mNextChangeDate.getTime() - MainComponentLocator.getMainComponent(getApplicationContext()).getNetworkTimeUtils().getNetworkTime();

        if (dateDiff > 0) {
            // Only set a future update
            if (mHandler == null) {
                mHandler = new Handler();
            }
            // Cancels any earlier runnable so only one update is pending at a time.
            mHandler.removeCallbacks(mTemplateUpdateRunnable);

            mTemplateUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    // Once the template expires at fire time, the screen closes instead of
                    // refreshing.
                    if (ticketMeta.isTemplateExpired(getApplicationContext())) {
                        if (mHandler != null) {
                            mHandler.removeCallbacks(this);
                        }
                        finish();
                        return;
                    }

                    mTicketPresenter.tryUpdateTicketTemplate();
                    // Re-arms with the same captured meta and template, so the next state's end is
                    // computed from them.
                    initTimer(ticketMeta, ticketTemplate);
                }
            };
            mHandler.postDelayed(mTemplateUpdateRunnable, dateDiff);
        }
    }

    @Override
    public void setTemplate(BaseTicketMeta meta, BaseTicketTemplate template) {
        SharedPrefs.readLong(RenteroTicketActivity.this, MobileShopPrefKey.RENTERO_VERSION_DATE, 0L);
        // A "vdv" content type gets its own layout, a TicketHeader2 header the second layout, and
        // everything else, including missing content, the default layout.
        if (template.getContent() != null) {
            if ("vdv".equals(template.getContent().getType())) {
                setContentView(R.layout.eos_ms_rentero_ticket_activity_vdv);
            } else if (template.getContent().getHeader() instanceof TicketHeader2) {
                setContentView(R.layout.eos_ms_rentero_ticket_activity2);
            } else {
                setContentView(R.layout.eos_ms_rentero_ticket_activity);
            }
        } else {
            setContentView(R.layout.eos_ms_rentero_ticket_activity);
        }

        Toolbar toolbar = findViewById(R.id.rentero_toolbar);
        ViewGroup topView = toolbar;
        boolean externalEntitlement = meta.isExternalEntitlement();
        // Since && binds tighter than ||, the bar is shown only for non-external entitlements when
        // either the receipt feature is on and a purchase id exists, or the buy-again feature is
        // on and the ticket can be bought again.
        boolean actionBarActivated = !externalEntitlement && (BackendManager.getActiveBackend().hasFeatureRequestReceipt() && meta.getPurchaseId() != null || BackendManager.getActiveBackend().hasFeatureBuyAgain() && meta.canBuyAgain());

        // topView is null when the chosen layout has no toolbar; then no action bar is set and the
        // top insets go to the ticket view only if the bar is not activated.
        if (topView != null) {
            setSupportActionBar(toolbar);
            if (actionBarActivated) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }

        mNavigationContainer = findViewById(R.id.grp_navigation);
        mActivationButton = findViewById(R.id.btn_activation);
        mPager = findViewById(R.id.rentero_ticket_pager);
        mLoadingLayout = findViewById(R.id.rentero_loading_layout);
        mTicketView = findViewById(R.id.rentero_ticket_view);

        // With the toolbar hidden, the ticket view itself takes the top inset padding so content
        // stays clear of the status bar and cutout.
        if (!actionBarActivated) {
            topView = mTicketView;
        }
        ViewCompat.setOnApplyWindowInsetsListener(topView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime()
            );

            // Bottom padding is left at 0 because setActivationPossible handles the bottom inset;
            // consuming the insets keeps child views from padding for them again.
            v.setPadding(insets.left, insets.top, insets.right, 0);

            return WindowInsetsCompat.CONSUMED;
        });


        if (template.getContent() != null) {
            // For "ipsi" content, the header is adjusted and the pager's BELOW rule is removed
            // (anchor 0), so the pager is no longer laid out under the header.
            if ("ipsi".equals(template.getContent().getType())) {
                template.getContent().ipsiHeaderHack();
                ((RelativeLayout.LayoutParams) mPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            }

            // A fixed classic header also drops the pager's BELOW rule.
            if (template.getContent().getHeader() instanceof TicketHeader) {
                if (((TicketHeader) template.getContent().getHeader()).isFixed()) {
                    ((RelativeLayout.LayoutParams) mPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
                }
            }
        }

        mHeader = findViewById(R.id.rentero_ticket_header);

        // Web view clicks arrive in onClick, which toggles screen brightness.
        mPager.setOnWebviewClickListener(this);
        mPager.setBackgroundColor(ContextCompat.getColor(this, R.color.eos_ms_rentero_text_white));

        // The timer starts only after the layout is in place, because its callback leads to
        // template updates that use these views.
        setStatusBarGradient();
        initTimer(meta, template);
    }

    @Override
    public void updateTicketTemplate(BaseTicketMeta meta, BaseTicketTemplate template, String aztecContent) {
        // A TicketHeaderView is reconfigured in place; any other header container is emptied and
        // rebuilt by the factory on every update.
        if (mHeader != null) {
            if (mHeader instanceof TicketHeaderView) {
                ((TicketHeaderView) mHeader).configure(meta, template);
            } else {
                mHeader.removeAllViews();
                View header = TicketHeader2Factory.INSTANCE.createTicketHeaderLayout(this, meta, template);
                mHeader.addView(header);
            }
        }

        // The colour file is read and decrypted again on every update, so a week change is picked
        // up by the next refresh.
        mPager.configure(this, meta, template, aztecContent, getDynamicColor());

        if (mActivationButton != null) {
            // Button text changes only when the ticket defines a return-trip activation; otherwise
            // the layout's text stays.
            if (meta.getActivation() != null && meta.getActivation().getReturnTrip() != null) {
                mActivationButton.setText(meta.getActivation().getReturnTrip().getButtonText());
            }
        }
    }

    @Override
    public void setActivationPossible(boolean possible) {
        // Bottom insets go to the navigation container when activation is possible and that
        // container exists, otherwise to the ticket view.
        View bottomInsetsView = mTicketView;
        if (mActivationButton != null) {
            // Clearing the listener when activation is not possible keeps taps from reaching
            // activateReturnTrip.
            mActivationButton.setOnClickListener(possible ? this : null);
        }
        if (mNavigationContainer != null) {
            mNavigationContainer.setVisibility(possible ? View.VISIBLE : View.GONE);
            if (possible) {
                bottomInsetsView = mNavigationContainer;
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(bottomInsetsView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.ime()
            );

            v.setPadding(insets.left, 0, insets.right, insets.bottom);

            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    public void setActivationLoading(boolean loading) {
        if (mActivationButton != null) {
            mActivationButton.setLoading(loading);
        }
    }

    @Override
    public void showLoading(boolean loading) {
        // The loading layout and the ticket view are shown alternately, never together; either may
        // be absent before setTemplate.
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (mTicketView != null) {
            mTicketView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void showErrorDialog(DisplayableText message, boolean finishActivity) {
        // The dialog cannot be dismissed by Back or an outside tap; its only button closes the
        // activity when finishActivity is true.
        CustomErrorDialog.build(this, message.getText(this))
                .setCancelable(false)
                .setPositiveButton(R.string.eos_ms_dialog_set, (dialog, which) -> {
                    if (finishActivity) {
                        finish();
                    }
                })
                .show();
    }
}
