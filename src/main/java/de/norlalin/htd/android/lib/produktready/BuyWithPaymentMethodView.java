/*
 * Renders a purchase panel whose buy button, payment method row, coupon row and alternative
 * registration area change with a numeric state passed to setBuyButtonState. Each handled state
 * stores an action code as the buy button's tag, and onClick forwards that code, or a fixed code
 * for the edit, registration and remove-coupon buttons, to the ProductReadyListener. The shorter
 * setBuyButtonState overloads all end in the three-argument version, which resets the edit and
 * remove-coupon buttons before its switch; the coupon overload then reverses that reset. The type
 * set through setType changes one button label and, for SM_TICKET, the button background.
 */
package de.norlalin.htd.android.lib.produktready;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.span.ClickableTextSpan.SpanClickListener;
import de.norlalin.htd.android.lib.ui.view.base.ButtonWithProgress;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProductReadyListener;
import de.norlalin.htd.android.lib.util.SpanUtils;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.SpanParams;

public class BuyWithPaymentMethodView extends InflatedFrameLayout implements View.OnClickListener, ButtonWithProgress.ClickListener, BuyButtonStateHandler {

    /**
     * Kept from whichever constructor ran; setType reads the background color through it.
     */
    public Context mContext;
    public TextView selectedPmName;
    public View selectedPmContainer;
    public View editPmButton;
    public ButtonWithProgress buyButton;
    /**
     * Stays null until setClickListener is called; while null, the button clicks in onClick and
     * the link in state 4 are ignored.
     */
    public ProductReadyListener clickListener = null;
    public BrandedTextView alterRegistrationButton;
    /**
     * Defaults to TICKET; only the label of state 2 and the background choice in setType read it.
     */
    public ProductType type = ProductType.TICKET;
    public View alterRegistrationUi;
    public BrandedTextView alterPaymentMethodsText;
    public View selectedCouponContainer;
    public TextView selectedCouponName;
    public View removeCouponButton;

    public void setBuyButtonEnabled(boolean enabled){
        buyButton.setEnabled(enabled);
    }

    public enum ProductType {
        TICKET,
        COUPON,
        SM_TICKET,
    }

    public BuyWithPaymentMethodView(Context context) {
        super(context);
        mContext = context;
    }

    public BuyWithPaymentMethodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public BuyWithPaymentMethodView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_buy_with_payment_method;
    }

    @Override
    public void onViewInflated(View v, AttributeSet attrs) {
        // Views are looked up once after inflation, and every other method dereferences these
        // fields, so they must not run before this one.
        selectedPmContainer = v.findViewById(R.id.selected_pm_container);
        selectedCouponContainer = v.findViewById(R.id.selected_coupon_container);
        selectedCouponName = v.findViewById(R.id.selected_coupon_name);
        selectedPmName = v.findViewById(R.id.selected_pm_name);
        removeCouponButton = v.findViewById(R.id.btn_remove_coupon);
        removeCouponButton.setOnClickListener(this);
        editPmButton = v.findViewById(R.id.btn_edit_pm);
        editPmButton.setOnClickListener(this);
        buyButton = v.findViewById(R.id.btn_Kaufen);
        buyButton.setClickListener(this);
        alterRegistrationUi = v.findViewById(R.id.alter_registration_ui);
        alterRegistrationButton = v.findViewById(R.id.btn_alter_registration);
        alterRegistrationButton.setOnClickListener(this);
        alterPaymentMethodsText = v.findViewById(R.id.btn_alter_payment_methods_and_text);

    }

    public void setClickListener(ProductReadyListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {

            // The buy button sends whatever tag the last setBuyButtonState stored; with no state
            // set yet the tag is null and the int cast throws. Example: after setBuyButtonState(2)
            // a tap sends 4.
            if (view.getId() == R.id.btn_Kaufen){
                clickListener.onAction((int) view.getTag());
            }else if (view.getId()==R.id.btn_edit_pm){
                clickListener.onAction(2);
            }else if (view.getId() == R.id.btn_alter_registration){
                clickListener.onAction(7);
            }else if (view.getId() == R.id.btn_remove_coupon){
                // Besides reporting code 10, the coupon row is hidden here at once, without
                // waiting for the listener.
                clickListener.onAction(10);
                selectedCouponContainer.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void setBuyButtonState(int state) {
        // Passes no payment method name and -1 as the color, so state 1 shows no name and state 4
        // receives -1 as its color.
        setBuyButtonState(state, null, -1);
    }

    @Override
    public void setBuyButtonState(int state, String paymentMethodName, String couponName, int alterRegButtonColor) {
        // The three-argument call must run first, because it shows the edit button and hides the
        // remove-coupon button; the lines after it reverse both so the coupon row is offered
        // instead of editing the payment method.
        setBuyButtonState(state, paymentMethodName, alterRegButtonColor);
        selectedCouponContainer.setVisibility(View.VISIBLE);
        selectedCouponName.setText(couponName);
        removeCouponButton.setVisibility(View.VISIBLE);
        editPmButton.setVisibility(View.GONE);
    }

    public void setBuyButtonState(int state, int alterRegButtonTextColor) {
        setBuyButtonState(state, null, alterRegButtonTextColor);
    }

    public void setBuyButtonState(int state, String paymentMethodName) {
        setBuyButtonState(state, paymentMethodName, -1);
    }

    @Override
    public void setBuyButtonState(int state, String paymentMethodName, int alterRegButtonTextColor) {
        // Reset on every call, so a coupon shown earlier loses its remove button unless the coupon
        // overload follows.
        editPmButton.setVisibility(View.VISIBLE);
        removeCouponButton.setVisibility(View.GONE);
        // the tag of the buy button is the command passed to the listener on click
        switch (state) {
            case 1:
                buyButton.setText(R.string.htd_command_buy);
                buyButton.setTag(0);
                buyButton.hideProgress();
                // A null or empty name leaves the payment method row with whatever visibility it
                // had before.
                if (!StringUtils.isNullOrEmpty(paymentMethodName)) {
                    selectedPmName.setVisibility(View.VISIBLE);
                    selectedPmName.setText(paymentMethodName);
                    selectedPmContainer.setVisibility(View.VISIBLE);
                }
                break;

            case 0:
                buyButton.setTag(3);
                buyButton.setText(R.string.lbl_ticket_purchase_with_registration);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(View.GONE);
                selectedPmName.setVisibility(View.GONE);
                break;
            case 2:
                buyButton.setTag(4);
                // The type is read at call time, so setType must run before this state for the
                // coupon label to appear.
                buyButton.setText(type == ProductType.COUPON ? R.string.lbl_to_buy_coupon_add_payment_method : R.string.lbl_to_buy_add_payment_method);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(View.GONE);
                selectedPmName.setVisibility(View.GONE);
                break;
            // Shows the progress indicator with an empty label and leaves the payment method and
            // coupon rows untouched.
            case 3:
                buyButton.setTag(5);
                buyButton.setText("");
                buyButton.showProgress();
                break;
            // Hides the payment method container but not the name view inside it.
            case 5:
                buyButton.setTag(11);
                buyButton.setText(R.string.lbl_validate);
                selectedPmContainer.setVisibility(View.GONE);
                buyButton.hideProgress();
                break;
            case 6:
                buyButton.setTag(6);
                buyButton.setText(R.string.btn_login);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(View.GONE);
                selectedPmName.setVisibility(View.GONE);
                break;
            // Same tag and label as state 6, plus the alternative registration area; the given
            // color tints both the registration button text and the link span, and a tap on the
            // link sends 8 instead of the buy tag.
            case 4:
                buyButton.setTag(6);
                buyButton.setText(R.string.btn_login);
                buyButton.hideProgress();
                alterRegistrationUi.setVisibility(View.VISIBLE);
                alterRegistrationButton.setBrandedTextColor(alterRegButtonTextColor);
                SpanUtils.applySpan(alterPaymentMethodsText, new SpanParams.Builder()
                        .setLinkText(getContext().getString(R.string.lbl_zahlverfahren))
                        .setText(getContext().getString(R.string.lbl_alter_payment_methods_and_text))
                        .setLinkColor(alterRegButtonTextColor)
                        .setClickListener(new SpanClickListener() {
                            @Override
                            public void onSpanClick(String removeTag) {
                                if (clickListener != null) {
                                    clickListener.onAction(8);
                                }
                            }
                        }).build());
                break;
            // States without a case change only the edit and remove-coupon buttons set before the
            // switch.
            default:
                break;
        }
    }

    public void setType(ProductType type) {
        this.type = type;
        // The background changes only for SM_TICKET and only once buyButton has been found; other
        // types keep the current background.
        if (type == ProductType.SM_TICKET && buyButton != null) {
            buyButton.setBackground(mContext.getResources().getColor(R.color.hintGreen));
        }
    }
}
