/*
 * Builds an interactive purchase form for one parent ticket product inside a vertical
 * LinearLayout. It walks the product's configurable options one level at a time, and each choice
 * narrows the child products through the product crawler. When no choice is left, it builds a
 * shopping cart item from the first remaining child and renders the required and optional custom
 * option views in a GridLayout. A per-level state list and a separate custom-option view list
 * record which grid views belong to what, so going back to an earlier level removes exactly the
 * later views. Price, ticket name, an optional user-credit panel fetched asynchronously, and the
 * add-to-cart button are refreshed as values change. setProduct or setProductData must be called
 * before any interaction, and setProductViewListener receives add-to-cart and stop-suggestion
 * requests.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.mentzticketing.MentzTicketingDateTypeHelper;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductCrawler;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductData;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOptionType;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingDescriptor;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.requests.AbstractMentzTicketingRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingGetUserCreditRequest;
import com.ixvatro.efa.mentzticketing.views.configurableoptions.MentzTicketingConfigurableOptionView;
import com.ixvatro.efa.mentzticketing.views.configurableoptions.MentzTicketingDescriptorView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingDateTimeCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingEditTextCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingSingleSelectCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingStopCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingStopSingleSelectCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingTicketHolderCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingConfigurableOptionViewListener;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingDescriptorViewListener;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingProductViewListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MentzTicketingProductView extends LinearLayout
{
    /**
     * Option names that are stored in the cart item but never get a view; "validUntil" is filled
     * in by the custom option listener whenever "validFrom" changes.
     */
    private static List<String> customOptionBlacklistForView = Arrays.asList("validUntil");

    /**
     * Bookkeeping for one level of the configurable-option walk: its level index, the child
     * products still matching the choices made so far, and every grid view added for this level,
     * so they can be removed when the user changes an earlier choice.
     */
    private class MentzTicketingProductViewState
    {
        public int level;
        public List<MentzTicketingChildProduct> remainingChildProducts;
        public List<View> relatedViews = new ArrayList<View>();
        public MentzTicketingProductViewState previousState;
    }

    /**
     * One state per walked level, ordered so that the state at position i has level i; goTo
     * truncates the list from the requested index before it appends the new state.
     */
    private LinkedList<MentzTicketingProductViewState> crawlingLevels = new LinkedList<MentzTicketingProductViewState>();
    /**
     * Code passed to handleError when createCustomOptionView has no view class for an option.
     */
    private static final int ERROR_NEWCUSTOMOPTION = 1;
    private static final String LOG_TAG = "MentzTicketingProductView";
    /**
     * Labels, value views and the optional-section header added by initCustomOptions. They are
     * tracked apart from the level states so removeAllCustomOptionViews can drop them all at once
     * on every goTo or refresh.
     */
    private List<View> customOptionViews = new ArrayList<View>();
    private TextView productName;
    private TextView shortDescription;
    private TextView description;
    private TextView ticketname;
    private TextView priceText;
    private TextView hintText;
    private TextView preDefinedInfoHintText;
    private GridLayout optionsGridLayout;
    private Button addtocartButton;
    private MentzTicketingProductCrawler productCrawler; 
    /**
     * Built only when the walk reaches its last level; goTo resets it to null and disables the
     * add-to-cart button before building a new one.
     */
    private MentzTicketingShoppingCartItem currentShoppingCartItem;
    private MentzTicketingManager ticketingManager;
    /**
     * Credits per charge SKU, returned by the user credit request. It stays null until the first
     * successful response and is then reused for every later product shown by this view instance.
     */
    private Map<String, Integer> userCreditInfo = null;
    /**
     * The credit panel currently in the grid. The asynchronous credit callback compares its
     * captured view against this field to drop results that belong to a panel that was since
     * replaced or removed.
     */
    private MentzTicketingCreditProductInfoView creditProductInfoView;

    /**
     * When set, configurable option values are offered only from this data's child product,
     * configurable selectors are disabled, and custom option views receive its values as
     * predefined values.
     */
    private MentzTicketingProductData predefinedProductData = null;
    /**
     * Kept so that an origin stop view created later by createCustomOptionView can still receive
     * the stop.
     */
    private Odv originStop;
    private MentzTicketingStopCustomOptionView originStopView;
    private final NumberFormat priceFormatter;

    /**
     * The formatter uses the default locale's currency format, but the currency comes from the
     * configured code and falls back to EUR when none is configured; Currency.getInstance throws
     * IllegalArgumentException for a code it does not know.
     */
    public MentzTicketingProductView(Context context)
    {
        super(context);
        priceFormatter = NumberFormat.getCurrencyInstance();
        String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
        if (null == currencyCode)
        {
            currencyCode = "EUR";
        }
        priceFormatter.setCurrency(Currency.getInstance(currencyCode));
        productCrawler = new MentzTicketingProductCrawler();
        ticketingManager = new MentzTicketingManager(this.getContext(), false);
        init(R.layout.mentzticketing_productview);
    }

    /**
     * Constructor used for XML inflation; it does the same setup as the single-argument
     * constructor.
     */
    public MentzTicketingProductView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        priceFormatter = NumberFormat.getCurrencyInstance();
        String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
        if (null == currencyCode)
        {
            currencyCode = "EUR";
        }
        priceFormatter.setCurrency(Currency.getInstance(currencyCode));
        productCrawler = new MentzTicketingProductCrawler();
        ticketingManager = new MentzTicketingManager(this.getContext(), false);
        init(R.layout.mentzticketing_productview);
    }

    /**
     * Inflates the layout, looks up the child views and wires the keyboard-hiding touch handler
     * and the add-to-cart click.
     */
    private void init(int resourceId)
    {

        this.setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached only by the addView call at the end, so the root
        // gets its layout parameters from this LinearLayout.
        View v = inflater.inflate(resourceId, null);
        v.setClickable(true);
        v.setFocusableInTouchMode(true);
        final View vSave = v;
        // Returning false leaves the touch to normal handling. The keyboard hiding is posted so it
        // runs after the current event has been dispatched.
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                vSave.post(new Runnable() {

                    public void run() {
                        // Only an Activity can report its focused view; with any other context
                        // type the keyboard is left alone.
                        if (getContext() instanceof Activity) {
                            InputMethodManager imm = (InputMethodManager) ((Activity) getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
                            View currentFocus = ((Activity) getContext()).getCurrentFocus();
                            if (currentFocus != null) {
                                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            }
                        }
                    }
                });
                return false;
            }
        });

        productName = (TextView) v.findViewById(R.id.productname);
        shortDescription = (TextView) v.findViewById(R.id.shortdescription);
        description = (TextView) v.findViewById(R.id.description);
        optionsGridLayout = (GridLayout) v.findViewById(R.id.options_gridlayout);
        hintText = (TextView) v.findViewById(R.id.hinttext);
        preDefinedInfoHintText = (TextView) v.findViewById(R.id.predefinedinfohinttext);
        ticketname = (TextView) v.findViewById(R.id.ticketname);
        priceText = (TextView) v.findViewById(R.id.price_text);
        addtocartButton = (Button) v.findViewById(R.id.addtocart_button);
        // The listener receives currentShoppingCartItem as it stands at the click. The button is
        // enabled only by the readiness checks that run after that item has been built.
        addtocartButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (productViewListener != null)
                {
                    productViewListener.onAddToCart(currentShoppingCartItem);
                }
            }
        });
        this.addView(v);
    }

    /**
     * Picks the view class first by name and then by type. A "ticketHolder" option
     * (case-insensitive) gets its own view whatever its type, and "originStop" gets a
     * stop-specific view for FREETEXT and SINGLE_SELECT. Any other type leaves the result null,
     * and callers treat that as ERROR_NEWCUSTOMOPTION. A predefined value is applied only when the
     * predefined data holds this exact option as a key.
     */
    private MentzTicketingCustomOptionView createCustomOptionView(MentzTicketingCustomOption option, MentzTicketingCustomOptionViewListener listener)
    {
        MentzTicketingCustomOptionView customOptionView = null;
        if (option.getName().equalsIgnoreCase("ticketHolder"))
        {
            customOptionView = new MentzTicketingTicketHolderCustomOptionView(this.getContext(), option, listener);
        }
        else if (option.getType() == MentzTicketingCustomOptionType.FREETEXT)
        {
            if (option.getName().equalsIgnoreCase("originStop"))
            {
                // Stored in a field so setOriginStop can update the view later; goTo and
                // refreshBaseView clear the field whenever the views are rebuilt.
                originStopView = new MentzTicketingStopCustomOptionView(this.getContext(), option, listener);
                if (originStop != null)
                {
                    originStopView.setStop(originStop);
                }
                customOptionView = originStopView;
            }
            else
            {
                customOptionView = new MentzTicketingEditTextCustomOptionView(this.getContext(), option, listener);
            }
        }
        else if (option.getType() == MentzTicketingCustomOptionType.SINGLE_SELECT)
        {
            if (option.getName().equalsIgnoreCase("originStop"))
            {
                customOptionView = new MentzTicketingStopSingleSelectCustomOptionView(this.getContext(), option, listener);
            }
            else
            {
                customOptionView = new MentzTicketingSingleSelectCustomOptionView(this.getContext(), option, listener);
            }
        }
        else if (option.getType() == MentzTicketingCustomOptionType.DATETIME)
        {
            // Needs currentShoppingCartItem to be set, which holds because goTo builds the item
            // before it calls initCustomOptions.
            customOptionView = new MentzTicketingDateTimeCustomOptionView(this.getContext(), this.currentShoppingCartItem.getChildProduct(), option, listener);
        }

        if (customOptionView != null)
        {
            if (predefinedProductData != null)
            {
                // The lookup is keyed by the option object, so it matches only an option that is
                // equal to this one, not merely one with the same name.
                if (predefinedProductData.getCustomOptions().containsKey(option))
                {
                    customOptionView.setPredefinedValue(predefinedProductData.getCustomOptions().get(option));
                }
            }
        }
        return customOptionView;
    }

    /**
     * Resets every view and level, then starts the walk at level 0 with all child products and no
     * implied custom options.
     */
    public void setProduct(MentzTicketingParentProduct product)
    {
        this.product = product;
        this.refreshBaseView();
        this.goTo(0, this.product.getChildProducts(), new HashMap<MentzTicketingCustomOption, String>());
    }

    /**
     * Can be called before or after the stop view exists: the stop is stored for views created
     * later and pushed into the current one if present.
     */
    public void setOriginStop(Odv originStop)
    {
        this.originStop = originStop;
        if (originStopView != null)
        {
            originStopView.setStop(originStop);
        }
    }

    /**
     * Dereferenced on its first use, so productData must not be null. The product shown is the
     * parent of the predefined child product.
     */
    public void setProductData(MentzTicketingProductData productData)
    {
        predefinedProductData = productData;
        this.setProduct(predefinedProductData.getChildProduct().getParentProduct());
        if (productData != null)
        {
            preDefinedInfoHintText.setVisibility(View.VISIBLE);

        }
    }

    private MentzTicketingParentProduct product;

    /**
     * Shows the level at index. When the list holds at least index states, it first removes the
     * custom option views, the credit panel and every level from index on, together with their
     * grid views. If a configurable option exists at index, it shows a descriptor view or a plain
     * selector whose choice calls goTo(index + 1) with the narrowed children. Otherwise it builds
     * the cart item and the custom options. Example: with options [zone, class], picking zone A
     * calls goTo(1, children with zone A), picking a class calls goTo(2, ...) and 2 equals the
     * option count, so the form appears. Changing the zone later calls goTo(1) and removes levels
     * 1 and 2.
     */
    private void goTo(final int index, final List<MentzTicketingChildProduct> remainingChildProducts, final Map<MentzTicketingCustomOption, String> impliedCustomOptions)
    {
        ticketname.setVisibility(View.GONE);
        addtocartButton.setEnabled(false);
        priceText.setVisibility(View.GONE);
        currentShoppingCartItem = null;
        if (crawlingLevels.size() >= index)
        {
            //remove the views of all levels starting at the given index
            removeAllCustomOptionViews();
            removeCreditInfoView();
            originStopView = null;
            // The states are collected first and removed afterwards, so the index-based loop does
            // not shift under its own removals.
            List<MentzTicketingProductViewState> statesToRemove = new ArrayList<MentzTicketingProductViewState>();
            for (int i = index; i < crawlingLevels.size(); i++)
            {
                MentzTicketingProductViewState state = crawlingLevels.get(i);
                for (View view : state.relatedViews)
                {
                    optionsGridLayout.removeView(view);
                }
                statesToRemove.add(crawlingLevels.get(i));
            }
            for (MentzTicketingProductViewState stateToRemove : statesToRemove)
            {
                crawlingLevels.remove(stateToRemove);
            }
        }
        final MentzTicketingProductViewState state = new MentzTicketingProductViewState();
        if (crawlingLevels.size() > 0)
        {
            state.previousState = crawlingLevels.getLast();

        }
        state.remainingChildProducts = remainingChildProducts;
        state.level = index;

        // The level index doubles as the index into the parent's configurable options, so the walk
        // ends when index reaches their count.
        if (product.getConfigurableOptions().size() > index)
        {
            final MentzTicketingConfigurableOption configurableOption = product.getConfigurableOptions().get(index);

            List<MentzTicketingConfigurableOption> options = null;
            List<MentzTicketingChildProduct> remainingProducts = null;
            // With predefined data, values are searched only in that single child, so only its
            // preset value is offered; selections still narrow state.remainingChildProducts.
            if (predefinedProductData != null)
            {
                remainingProducts = new ArrayList<MentzTicketingChildProduct>();
                remainingProducts.add(predefinedProductData.getChildProduct());
            }
            options = productCrawler.findConfigurableOptions(remainingProducts == null ? state.remainingChildProducts : remainingProducts, configurableOption.getKey());
            // No child offers a value for this key, so the level is treated as final and the form
            // is built straight away.
            if (options.size() == 0)
            {
                crawlingLevels.add(state);
                //no subsequent configurable options -> go on with the custom options
                if (product.getCreditProductInfo() == null || product.getCreditProductInfo().getChargeSKU() == null)
                {
                    // Assumes at least one child product remains; an empty list would make get(0)
                    // throw IndexOutOfBoundsException.
                    priceText.setText(priceFormatter.format(remainingChildProducts.get(0).getPrice()));
                    priceText.setVisibility(View.VISIBLE);
                    ticketname.setText(remainingChildProducts.get(0).getName());
                    ticketname.setVisibility(View.VISIBLE);
                }
                MDVLogger.d(LOG_TAG, "RemainingChildProducts=" + remainingChildProducts.size() + ", querying custom options");
                // The first remaining child becomes the product of the cart item, and custom
                // options implied by earlier levels are copied into the item by name.
                currentShoppingCartItem = new MentzTicketingShoppingCartItem(remainingChildProducts.get(0));
                if (impliedCustomOptions != null)
                {
                    for (MentzTicketingCustomOption customOption : impliedCustomOptions.keySet())
                    {
                        currentShoppingCartItem.addCustomOption(customOption.getName(), impliedCustomOptions.get(customOption));
                    }
                }
                initCustomOptions(remainingChildProducts.get(0), impliedCustomOptions);
            }
            else if (product.getDescriptors() != null && product.getDescriptors().containsKey(configurableOption))
            {
                crawlingLevels.add(state);
                MentzTicketingDescriptor descriptor = product.getDescriptors().get(configurableOption);
                // getIdentifier returns 0 when no string resource is named after this option key,
                // and then no title row is added.
                int textResourceId = this.getContext().getResources().getIdentifier("mentzticketing_descriptortitle_" + descriptor.getConcernedConfigurableOption().getKey(), "string", this.getContext().getPackageName());

                if (textResourceId > 0)
                {
                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                    layoutParams.width = GridLayout.LayoutParams.FILL_PARENT;
                    layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                    // Spans both grid columns so the title sits on a row of its own.
                    layoutParams.columnSpec = GridLayout.spec(0, 2);
                    TextView textView = new TextView(this.getContext());
                    textView.setLayoutParams(layoutParams);
                    textView.setPadding(20, 20, 20, 0);
                    textView.setText(textResourceId);
                    state.relatedViews.add(textView);
                    optionsGridLayout.addView(textView, layoutParams);
                }

                // The descriptor view reports a chosen option together with custom options it
                // wants passed down. The next level is then walked with the children matching that
                // key and value.
                MentzTicketingDescriptorView descriptorView = new MentzTicketingDescriptorView(this.getContext(), descriptor, options, predefinedProductData, new MentzTicketingDescriptorViewListener()
                {

                    @Override
                    public void onConfigurableOptionFound(MentzTicketingConfigurableOption option, final Map<MentzTicketingCustomOption, String> toBeTransmittedCustomOptions)
                    {
                        // putAll overwrites entries with the same key, so a value implied by an
                        // earlier level replaces the one supplied by the descriptor.
                        toBeTransmittedCustomOptions.putAll(impliedCustomOptions); //add custom options from predecessor
                        goTo(state.level + 1, productCrawler.crawlConfigurableOptions(state.remainingChildProducts, option.getKey(), option.getValue()), toBeTransmittedCustomOptions);
                    }
                });
                state.relatedViews.add(descriptorView);

                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.width = GridLayout.LayoutParams.FILL_PARENT;
                layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.columnSpec = GridLayout.spec(0, 2);
                optionsGridLayout.addView(descriptorView, layoutParams);
            }
            else
            {
                crawlingLevels.add(state);

                // Choosing a value narrows this level's children to those with that key and value
                // and moves to the next level, passing the implied options on unchanged.
                MentzTicketingConfigurableOptionView configurableOptionView = new MentzTicketingConfigurableOptionView(this.getContext(), configurableOption, options, new MentzTicketingConfigurableOptionViewListener()
                {
                    public void onConfigurableOptionFound(MentzTicketingConfigurableOption option)
                    {
                        goTo(state.level + 1, productCrawler.crawlConfigurableOptions(state.remainingChildProducts, option.getKey(), option.getValue()), impliedCustomOptions);
                    };
                });

                // With predefined data, the single offered value must not be changed by the user.
                if (predefinedProductData != null)
                {
                    configurableOptionView.setEnabled(false);
                }

                // The label goes into the first column and the selector into the second. Width 0
                // with FILL_HORIZONTAL makes the selector take the column's remaining width
                // instead of its own measured width.
                GridLayout.LayoutParams labelParams = new GridLayout.LayoutParams();
                labelParams.setGravity(Gravity.START | Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL);

                state.relatedViews.add(configurableOptionView.getLabelView());
                optionsGridLayout.addView(configurableOptionView.getLabelView(), labelParams);

                state.relatedViews.add(configurableOptionView);

                GridLayout.LayoutParams valueParams = new GridLayout.LayoutParams();
                valueParams.setGravity(Gravity.END | Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
                valueParams.width = 0;
                optionsGridLayout.addView(configurableOptionView, valueParams);
            }
        }
        else
        {
            // Every configurable option has been passed, so the child list left over is the one
            // the cart item is built from.
            crawlingLevels.add(state);

            if (product.getCreditProductInfo() == null || product.getCreditProductInfo().getChargeSKU() == null)
            {
                priceText.setText(priceFormatter.format(remainingChildProducts.get(0).getPrice()));
                priceText.setVisibility(View.VISIBLE);
                ticketname.setText(remainingChildProducts.get(0).getName());
                ticketname.setVisibility(View.VISIBLE);
            }
            MDVLogger.d(LOG_TAG, "RemainingChildProducts=" + remainingChildProducts.size() + ", querying custom options");
            currentShoppingCartItem = new MentzTicketingShoppingCartItem(remainingChildProducts.get(0));
            if (impliedCustomOptions != null)
            {
                for (MentzTicketingCustomOption customOption : impliedCustomOptions.keySet())
                {
                    currentShoppingCartItem.addCustomOption(customOption.getName(), impliedCustomOptions.get(customOption));
                }
            }

            // The states below index survived the truncation and one state was appended, so the
            // size minus one equals index. Example: with 2 options, goTo(2) leaves levels 0 and 1,
            // appends level 2, and 3 - 1 == 2 adds the credit panel.
            if (product.getConfigurableOptions().size() == crawlingLevels.size() - 1) //all configurable options have been passed -> display credit info
            {
                initCreditInfoToViewState();
            }
            initCustomOptions(remainingChildProducts.get(0), impliedCustomOptions);
        }
    }

    /**
     * Clearing the field also makes a pending credit callback see that its panel is no longer
     * current.
     */
    private void removeCreditInfoView()
    {
        if (creditProductInfoView != null)
        {
            optionsGridLayout.removeView(creditProductInfoView);
            creditProductInfoView = null;
        }
    }

    /**
     * Adds a credit panel only for products charged in credits, meaning those with a charge SKU.
     * It fills the panel at once from cached credits, or first requests them. The panel goes into
     * the value column of the grid.
     */
    private void initCreditInfoToViewState()
    {
        if (product.getCreditProductInfo() != null && product.getCreditProductInfo().getChargeSKU() != null)
        {
            creditProductInfoView = new MentzTicketingCreditProductInfoView(this.getContext());
            // A final copy that the callbacks capture; it is compared later with the field to tell
            // whether this panel is still the one shown.
            final MentzTicketingCreditProductInfoView requestedInfoView = creditProductInfoView;

            if (userCreditInfo == null) //credit info of the user has not been retrieved yet
            {
                //start the query now
                MentzTicketingGetUserCreditRequest getUserCreditRequest = new MentzTicketingGetUserCreditRequest(new AbstractMentzTicketingRequest.MentzTicketingRequestListener()
                {

                    @Override
                    public void onRequestFailed(AbstractMentzTicketingRequest request)
                    {
                        // Posted to the panel so the error text is set from the view's message
                        // queue rather than from the request callback.
                        requestedInfoView.post(new Runnable()
                        {
                            public void run()
                            {
                                requestedInfoView.setErrorMessage(I18n.get("MentzTicketing.Error.GETUSERCREDIT"));
                            };
                        });
                    }

                    @Override
                    public void onRequestFinished(AbstractMentzTicketingRequest request)
                    {
                        // Cached even when the panel has been replaced meanwhile, so later levels
                        // and products skip the request.
                        userCreditInfo = ((MentzTicketingGetUserCreditRequest) request).getUserCredit();
                        requestedInfoView.post(new Runnable()
                        {
                            public void run()
                            {
                                // A goTo between the request and the response may have replaced or
                                // removed the panel; filling it then would write price and name
                                // for another cart item.
                                if (requestedInfoView == creditProductInfoView)
                                {
                                    fillCreditInfoView(requestedInfoView);
                                }
                            };
                        });

                    }
                }, ticketingManager.getToken());
                // The request is authenticated with the token held by the ticketing manager.
                getUserCreditRequest.request();
            }
            else
            {
                fillCreditInfoView(creditProductInfoView);
            }

            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.columnSpec = GridLayout.spec(1, 1); // displayed in the same column as the custom option values
            layoutParams.setGravity(Gravity.END | Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
            layoutParams.width = 0;
            optionsGridLayout.addView(creditProductInfoView, layoutParams);

        }
    }

    /**
     * Requires userCreditInfo and currentShoppingCartItem to be set. When the user has fewer
     * credits than the child product needs, it prices the number of top-up purchases of the parent
     * product and shows a confirmation text in place of the ticket name. With enough credits it
     * shows the child product's name and leaves the price hidden as goTo set it. A SKU missing
     * from the credit map shows the error text instead.
     */
    private void fillCreditInfoView(MentzTicketingCreditProductInfoView creditProductInfoView)
    {
        if (!userCreditInfo.containsKey(currentShoppingCartItem.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU()))
        {
            creditProductInfoView.setErrorMessage(I18n.get("MentzTicketing.Error.GETUSERCREDIT"));
        }
        else
        {
            int numRequiredCredits = currentShoppingCartItem.getChildProduct().getNumCredits();
            int numAvailableCredits = userCreditInfo.get(currentShoppingCartItem.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU());
            creditProductInfoView.setAvailableCreditValue(numAvailableCredits);

            if (AppConfig.getInstance().MentzTicketing_ShowRequiredCreditValue)
            {
                creditProductInfoView.setRequiredCreditValue(numRequiredCredits);
            }
            MentzTicketingParentProduct product = currentShoppingCartItem.getChildProduct().getParentProduct();
            int diff = numAvailableCredits - numRequiredCredits;
            if (diff < 0)
            {
                // The cast to double avoids integer division before rounding up. Example: 3
                // available and 10 required give diff -7; with 5 credits per purchase, ceil(7 /
                // 5.0) = 2 purchases, priced at twice the parent product's price.
                int requiredProductAmount = (int) Math.ceil((double) Math.abs(diff) / product.getCreditProductInfo().getNumberOfCreditsToAdd());
                float totalPrice = product.getPrice() * requiredProductAmount;
                priceText.setText(priceFormatter.format(totalPrice));
                priceText.setVisibility(View.VISIBLE);

                // The plural template is used for more than one purchase; its $quantity$ and
                // $ticketname$ placeholders are filled next.
                String confirmTemplate = requiredProductAmount > 1 ? this.getResources().getString(R.string.mentzticketing_confirmtemplate_multipurchase) : this.getResources().getString(R.string.mentzticketing_confirmtemplate_singlepurchase);
                String productName = currentShoppingCartItem.getChildProduct().getParentProduct().getName();

                confirmTemplate = confirmTemplate.replace("$quantity$", String.valueOf(requiredProductAmount));

                confirmTemplate = confirmTemplate.replace("$ticketname$", productName);
                // The unit text resource is named after the lowercased charge SKU, and its {$}
                // marker becomes the credits added per purchase. Without such a resource, the
                // $amountCredits$ placeholder is simply removed.
                int resourceId = getResources().getIdentifier("mentzticketing_unittemplate_" + currentShoppingCartItem.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU().toLowerCase(), "string", getContext().getPackageName());
                if (resourceId > 0)
                {
                    String valueText = " (" + getResources().getString(resourceId).replace("{$}", String.valueOf(currentShoppingCartItem.getChildProduct().getParentProduct().getCreditProductInfo().getNumberOfCreditsToAdd())) + ")";
                    confirmTemplate = confirmTemplate.replace("$amountCredits$", valueText);
                }
                else
                    confirmTemplate = confirmTemplate.replace("$amountCredits$", "");

                ticketname.setText(confirmTemplate);
            }
            else
            {
                ticketname.setText(currentShoppingCartItem.getChildProduct().getName());
            }
            ticketname.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the tracked views from the grid and forgets them; the grid views of the level states
     * are not affected.
     */
    private void removeAllCustomOptionViews()
    {
        for (View view : customOptionViews)
        {
            optionsGridLayout.removeView(view);
        }
        customOptionViews.clear();
    }

    /**
     * Builds the custom option form for the chosen child product. Required options come first: the
     * parent's, then the child's, where a child option replaces a parent option of the same name
     * in place. Options already implied by earlier levels are skipped. Each required option is
     * registered in the cart item with a null value before the views are created. Then come an
     * optional-section header, the child's optional options and the parent's optional options, and
     * finally the readiness check that sets the hint and the button.
     */
    private void initCustomOptions(final MentzTicketingChildProduct virtualProduct, final Map<MentzTicketingCustomOption, String> impliedCustomOptions)
    {
        // The insertion order decides the row order of the required views. A later put with the
        // same name replaces the option but keeps its first position, and the listener uses this
        // map to know whether the product has "validUntil".
        final Map<String, MentzTicketingCustomOption> customOptions = new LinkedHashMap<String, MentzTicketingCustomOption>();

        MentzTicketingCustomOptionViewListener customOptionViewListener = new MentzTicketingCustomOptionViewListener()
        {

            @Override
            public void onValueChanged(String optionName, String newValue)
            {
                if ("".equals(newValue))
                {
                    //an empty value means nothing is chosen, so the custom option is removed from the item
                    currentShoppingCartItem.removeCustomOption(optionName);
                }
                else
                {
                    currentShoppingCartItem.addCustomOption(optionName, newValue);
                    // A validFrom change also sets validUntil when the product has that option.
                    // "-1" is copied unchanged; any other value is parsed and the validity minutes
                    // are added to it. Example: a Saturday validFrom with 60 minutes of validity
                    // and 1440 weekend minutes gives a validUntil 24 hours later.
                    if (optionName.equalsIgnoreCase("validFrom") && customOptions.containsKey("validUntil"))
                    {
                        if ("-1".equals(newValue)) //pass the value on to validUntil unchanged
                        {
                            currentShoppingCartItem.addCustomOption("validUntil", newValue);
                        }
                        else
                        {
                            Calendar calendar = Calendar.getInstance();
                            try
                            {
                                MentzTicketingDateTypeHelper.MentzTicketingDateType dateType = MentzTicketingDateTypeHelper.getInstance(getContext()).getDateType(MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(newValue));
                                int validityMinutes = virtualProduct.getValidityMinutes();
                                // Zero weekend minutes means the same validity applies on every
                                // day type.
                                if (0 != virtualProduct.getValidityMinutesWeekend())
                                {
                                    if (dateType == MentzTicketingDateTypeHelper.MentzTicketingDateType.SUNDAY_OR_HOLIDAY || dateType == MentzTicketingDateTypeHelper.MentzTicketingDateType.SATURDAY)
                                    {
                                        validityMinutes = virtualProduct.getValidityMinutesWeekend();
                                    }
                                }
                                calendar.setTime(MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(newValue));
                                calendar.add(Calendar.MINUTE, validityMinutes);

                            }
                            catch (ParseException e)
                            {

                            }

                            currentShoppingCartItem.addCustomOption("validUntil", MentzTicketingManager.getTicketingSystemDateTimeFormat().format(calendar.getTime()));
                        }
                    }
                }

                if (currentShoppingCartItem.isReadyToPurchase())
                {
                    addtocartButton.setEnabled(true);
                    hintText.setVisibility(View.GONE);
                }
                else
                {
                    addtocartButton.setEnabled(false);
                    hintText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onOdvSuggestRequired(String actionIdentifier)
            {
                if (actionIdentifier.equalsIgnoreCase("originStop"))
                {
                    if (productViewListener != null)
                    {
                        productViewListener.onOdvSuggestRequired("Origin_MentzTicketing");
                    }
                }
            }
        };

        //1st step: parent product level required custom options
        List<MentzTicketingCustomOption> allRequiredOptions = new ArrayList<MentzTicketingCustomOption>();
        // Parent-level required options, except those an earlier level already supplied.
        for (MentzTicketingCustomOption option : product.getRequiredCustomOptions())
        {
            if (!impliedCustomOptions.keySet().contains(option)) //the parent can send required information to the child level, so dont query for it
            {
                allRequiredOptions.add(option);
            }
        }
        //now add the child-specific required custom options as required custom options
        //but also make sure, that if a customoption with the same name exists at parent level, only the child level is inserted into the collection

        for (MentzTicketingCustomOption childOption : virtualProduct.getRequiredCustomOptions())
        {
            if (!impliedCustomOptions.keySet().contains(childOption)) //the parent can send required information to the child level, so dont query for it
            {
                int index = -1;
                // Finds a parent option with the same name so the child's version takes its place
                // and row. Example: parent [ticketHolder, validFrom] with child [validFrom] gives
                // [ticketHolder, child validFrom].
                for (int i = 0; i < allRequiredOptions.size(); i++)
                {
                    if (allRequiredOptions.get(i).getName().equals(childOption.getName()))
                    {
                        index = i;
                        break;
                    }
                }
                if (index != -1)
                {
                    allRequiredOptions.remove(index);
                    allRequiredOptions.add(index, childOption);
                }
                else
                    allRequiredOptions.add(childOption);
            }
        }
        if (allRequiredOptions.size() > 0)
        {
            for (MentzTicketingCustomOption option : allRequiredOptions)
            {
                customOptions.put(option.getName(), option);
                currentShoppingCartItem.addCustomOption(option.getName(), null); //keeps it in the shopping cart item as a required (though empty) custom option

            }

            for (final String customOptionName : customOptions.keySet())
            {
                // Blacklisted required options stay in the map and in the cart item but get no
                // row.
                if (customOptionBlacklistForView.contains(customOptionName))
                {
                    continue;
                }
                final MentzTicketingCustomOptionView customOptionView = this.createCustomOptionView(customOptions.get(customOptionName), customOptionViewListener);
                // One option without a view class stops the whole form; handleError removes the
                // rows added so far, and the button stays disabled as goTo left it.
                if (customOptionView == null)
                {
                    handleError(ERROR_NEWCUSTOMOPTION);
                    return;
                }

                customOptionViews.add(customOptionView.getLabelView());
                customOptionViews.add(customOptionView);

                GridLayout.LayoutParams labelParams = new GridLayout.LayoutParams();
                labelParams.setGravity(Gravity.START | Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL);
                optionsGridLayout.addView(customOptionView.getLabelView(), labelParams);

                GridLayout.LayoutParams valueParams = new GridLayout.LayoutParams();
                valueParams.setGravity(Gravity.END | Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
                valueParams.width = 0;
                optionsGridLayout.addView(customOptionView, valueParams);
            }
        }

        // The header row spans both columns and is added only when the child or the parent has any
        // optional option.
        if (virtualProduct.getOptionalCustomOptions().size() + product.getOptionalCustomOptions().size() > 0) // show only when having some optional ones...
        {
            LinearLayout linearLayout = new LinearLayout(this.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.width = GridLayout.LayoutParams.FILL_PARENT;
            layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.columnSpec = GridLayout.spec(0, 2);

            linearLayout.setLayoutParams(layoutParams);
            // Converts 1 dp to pixels for the current screen density, giving a divider line one
            // density-independent pixel high.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, pixels);

            LinearLayout line = new LinearLayout(this.getContext());
            line.setLayoutParams(lineParams);
            line.setBackgroundColor(0xFF888888);
            line.setPadding(0, 0, 0, 24);
            linearLayout.addView(line);

            LinearLayout textLayout = new LinearLayout(this.getContext());
            textLayout.setOrientation(LinearLayout.HORIZONTAL);
            textLayout.setPadding(20, 20, 20, 12);
            TextView textView = new TextView(this.getContext());
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(textLayoutParams);
            textView.setText(R.string.mentzticketing_optional);
            textLayout.addView(textView);
            linearLayout.addView(textLayout);

            // Tracked with the custom option views so it is removed together with them.
            customOptionViews.add(linearLayout);
            optionsGridLayout.addView(linearLayout);
        }

        //2nd step: child product level optional custom options
        for (final MentzTicketingCustomOption option : virtualProduct.getOptionalCustomOptions())
        {
            // Stored before the blacklist check, so the listener can still see a blacklisted
            // option such as "validUntil" in the map.
            customOptions.put(option.getName(), option);

            if (customOptionBlacklistForView.contains(option.getName())) //blacklisted options are kept in the map but get no view
            {
                continue;
            }

            final MentzTicketingCustomOptionView customOptionView = this.createCustomOptionView(option, customOptionViewListener);
            if (customOptionView == null)
            {
                handleError(ERROR_NEWCUSTOMOPTION);
                return;
            }

            if (customOptionView.getLabelView() != null)
            {
                customOptionViews.add(customOptionView.getLabelView());
                GridLayout.LayoutParams labelParams = new GridLayout.LayoutParams();
                labelParams.setGravity(Gravity.CENTER_VERTICAL);
                optionsGridLayout.addView(customOptionView.getLabelView(), labelParams);
            }

            customOptionViews.add(customOptionView);

            GridLayout.LayoutParams valueParams = new GridLayout.LayoutParams();
            if (customOptionView.getLabelView() != null)
            {
                // With a label, the value sits in the second column beside it; without one, the
                // value spans both columns.
                valueParams.columnSpec = GridLayout.spec(1, 1); // displayed on the same row as the custom option name
            }
            else
            {
                valueParams.columnSpec = GridLayout.spec(0, 2);
            }
            valueParams.width = GridLayout.LayoutParams.FILL_PARENT;
            valueParams.setGravity(Gravity.CENTER_VERTICAL);
            optionsGridLayout.addView(customOptionView, valueParams);
        }

        //3rd step: parent product level optional custom options
        for (final MentzTicketingCustomOption option : product.getOptionalCustomOptions())
        {
            // Parent optional options are added after the child's. A parent option sharing a name
            // with a child option replaces it in the map but still gets its own row.
            customOptions.put(option.getName(), option);

            if (customOptionBlacklistForView.contains(option.getName())) //blacklisted options are kept in the map but get no view
            {
                continue;
            }

            final MentzTicketingCustomOptionView customOptionView = this.createCustomOptionView(option, customOptionViewListener);
            if (customOptionView == null)
            {
                handleError(ERROR_NEWCUSTOMOPTION);
                return;
            }

            if (customOptionView.getLabelView() != null)
            {
                customOptionViews.add(customOptionView.getLabelView());
                GridLayout.LayoutParams labelParams = new GridLayout.LayoutParams();
                labelParams.setGravity(Gravity.CENTER_VERTICAL);
                optionsGridLayout.addView(customOptionView.getLabelView(), labelParams);
            }

            customOptionViews.add(customOptionView);

            GridLayout.LayoutParams valueParams = new GridLayout.LayoutParams();
            if (customOptionView.getLabelView() != null)
            {
                valueParams.columnSpec = GridLayout.spec(1, 1); // displayed on the same row as the custom option name
            }
            else
            {
                valueParams.columnSpec = GridLayout.spec(0, 2);
            }
            valueParams.width = GridLayout.LayoutParams.FILL_PARENT;
            valueParams.setGravity(Gravity.CENTER_VERTICAL);
            optionsGridLayout.addView(customOptionView, valueParams);
        }

        // Implied or predefined values may already complete the item, so readiness is checked once
        // before any user input.
        if (currentShoppingCartItem.isReadyToPurchase())
        {
            hintText.setVisibility(View.GONE);
            addtocartButton.setEnabled(true);
        }
        else
        {
            hintText.setVisibility(View.VISIBLE);
            addtocartButton.setEnabled(false);
        }

    }

    /**
     * For ERROR_NEWCUSTOMOPTION, removes every tracked custom option view so that no partial form
     * is left in the grid.
     */
    private void handleError(int errorCode)
    {
        if (errorCode == ERROR_NEWCUSTOMOPTION)
        {
            removeAllCustomOptionViews();
            TextView textView = new TextView(this.getContext());
            textView.setText("Dieses Ticket kann in dieser Appversion leider nicht gekauft werden. Gibt es eventuell ein App-Update?#");
        }
    }

    /**
     * Resets the whole view for a newly set product: level states, grid contents, tracked views,
     * credit panel and stop view. It then fills in the name and descriptions; setProduct calls it
     * before starting the walk at level 0.
     */
    private void refreshBaseView()
    {
        this.crawlingLevels.clear();
        hintText.setVisibility(View.VISIBLE);
        addtocartButton.setEnabled(false);
        // Clears the grid itself; the next calls still empty the tracking list and null the credit
        // panel field so that later removals find nothing stale.
        optionsGridLayout.removeAllViews();
        this.removeAllCustomOptionViews();
        this.removeCreditInfoView();
        originStopView = null;
        // With predefined data the name comes from its child's parent, which is the same product
        // setProductData passes on to setProduct.
        String name = predefinedProductData != null ? predefinedProductData.getChildProduct().getParentProduct().getName() : product.getName();
        productName.setText(name);
        shortDescription.setText(product.getShortDescription());
        description.setText(product.getDescription());
    }

    private MentzTicketingProductViewListener productViewListener;

    /**
     * The listener may stay null; the add-to-cart click and the stop suggestion requests are then
     * ignored.
     */
    public void setProductViewListener(MentzTicketingProductViewListener productViewListener)
    {
        this.productViewListener = productViewListener;
    }
}
