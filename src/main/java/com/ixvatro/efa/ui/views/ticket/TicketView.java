/*
 * Shows one ticket using an exchangeable layout and fills whichever label, price, unit suffix and
 * purchase button that layout provides. Those child views are found by resource name, so a layout
 * may leave any of them out and the matching step is skipped. setTicket stores the ticket and
 * refreshes the views, and unit text appears only when AppConfig and the per-view hideTicketUnits
 * flag allow it. The purchase button passes this whole TicketView to the listener set by
 * setPurchaseOnClickListener.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;

public class TicketView extends FrameLayout {



	/**
	 * Fills the localized "Ticket.UnitsTemplate" by putting units in place of "<value>" and the
	 * localized unit name in place of "<unitName>". A null argument makes its placeholder empty.
	 */
	public static String getUnitsString(final String units, final String unitName) {
		String result = I18n.get("Ticket.UnitsTemplate");
		if (units != null) {
			result = result.replaceAll("<value>", units);
		}
		else {
			result = result.replaceAll("<value>", "");
		}

		final String unitNameLocalized = I18n.get(unitName);

		if (unitName != null) {
			result = result.replaceAll("<unitName>", unitNameLocalized);
		}
		else {
			result = result.replaceAll("<unitName>", "");
		}
		return result;
	}

	@Deprecated
	private boolean expandPrice = false;
	/**
	 * A per-view switch that, when true, hides both the units prefix and the units suffix whatever
	 * the configuration says.
	 */
	private boolean hideTicketUnits = false;
	private TextView ticketLabel;
	private TextView ticketLabelSuffix;
	private TextView ticketPrice;
	/**
	 * Stays null until setTicket, and refreshView reads it without a null check.
	 */
	private Ticket ticket = null;
	private ImageButton purchaseButton;
	private View.OnClickListener purchaseOnClickListener;

	public TicketView(final Context context, final int defStyle) {
		super(context, null, defStyle);
		init(R.layout.ticket_view);
	}

	/**
	 *
	 * @param context
	 * @param defStyle
	 * @param hideTicketUnits set to <code>true</code> if we should not display any units stuff
	 */
	public TicketView(final Context context, final int defStyle, final boolean hideTicketUnits) {
		// The delegated constructor has already inflated the default layout; because init starts
		// with removeAllViews, this second inflation replaces it instead of stacking on top of it.
		this(context, defStyle);
		this.hideTicketUnits = hideTicketUnits;
		init(R.layout.ticket_view);
	}


	/**
	 *
	 * @param context
	 * @param defStyle
	 * @param hideTicketUnits set to <code>true</code> if we should not display any units stuff
	 */
	public TicketView(final Context context, final int defStyle, final boolean hideTicketUnits, final int layout) {
		this(context, defStyle);
		this.hideTicketUnits = hideTicketUnits;
		init(layout);
	}

	public TicketView(final Context context, final int defStyleAttr, final Layout.Alignment layoutDirection) {
		super(context, null, defStyleAttr);
		init(R.layout.ticket_view);
	}

	public TicketView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.ticket_view);
	}

	public TicketView(final Context context, final int defStyle, final int layout) {
		super(context, null, defStyle);
		init(layout);
	}

	public Ticket getTicket() {
		return ticket;
	}

	/**
	 * getIdentifier returns 0 when no id of that name exists in the package, so each lookup below
	 * is skipped for a layout that lacks the view.
	 */
	public void init(final int layout) {
		this.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(layout, null);

		// A FlowLayout root is right-aligned when the app is configured for right-to-left layout.
		if (view instanceof FlowLayout) {
			((FlowLayout)view).setRightAligned(AppConfig.getInstance().Layout_RTL);
		}


		this.addView(view);
		// the layout is exchangeable, so the optional child views are looked up by name
		int viewId = getResources().getIdentifier("ticket_label", "id", getContext().getPackageName());
		if (viewId > 0) {
			ticketLabel = (TextView)view.findViewById(viewId);
		}
		viewId = getResources().getIdentifier("ticket_price", "id", getContext().getPackageName());
		if (viewId > 0) {
			ticketPrice = ((TextView)view.findViewById(viewId));
		}

		viewId = getResources().getIdentifier("ticket_label_suffix", "id", getContext().getPackageName());
		if (viewId > 0) {
			ticketLabelSuffix = ((TextView)view.findViewById(viewId));
		}

		viewId = getResources().getIdentifier("purchase_button", "id", getContext().getPackageName());
		if (viewId > 0) {
			purchaseButton = ((ImageButton)view.findViewById(viewId));
		}
	}

	@Deprecated
	public boolean isExpandPrice() {
		return expandPrice;
	}

	/**
	 * The price is written only when the fare is above zero; otherwise the price text is left as
	 * it was.
	 */
	private void refreshView() {

		if (ticketPrice != null) {
			if (ticket.getFare() > 0) {
				ticketPrice.setText(ticket.getFormattedFare());
			}
		}

		if (ticketLabel != null) {
			String prefix = "";
			// In prefix mode, units "3" and name "Single" produce the label "3/Single".
			if (AppConfig.getInstance().TicketView_UnitsAsPrefix && !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits && ticket.getUnits() != null) {
				prefix = ticket.getUnits() + "/";
			}
			ticketLabel.setText(prefix + ticket.getName());
		}

		// In suffix mode the text is the localized "or", a space and the filled units template for
		// "3 ", trimmed at both ends. Units of "0" hide the suffix the same way as having no units
		// at all.
		if (ticketLabelSuffix != null && !AppConfig.getInstance().TicketView_UnitsAsPrefix && !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits && ticket.getUnits() != null && !ticket.getUnits().equals("0")) {
			String units = I18n.get("or") + " ";

			units += getUnitsString(ticket.getUnits() + " ", ticket.getUnitName());

			units = units.trim();

			ticketLabelSuffix.setText(units);
			ticketLabelSuffix.setVisibility(View.VISIBLE);
		}
		else if (ticketLabelSuffix != null) {
			ticketLabelSuffix.setText("");
			ticketLabelSuffix.setVisibility(View.GONE);
		}

		// A purchasable ticket shows the button with a listener that forwards clicks to
		// purchaseOnClickListener, read at click time; otherwise the button is removed from the
		// layout.
		if (purchaseButton != null) {
			if (ticket.isPurchasable()) {
				purchaseButton.setVisibility(View.VISIBLE);
				purchaseButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (purchaseOnClickListener != null) {
							purchaseOnClickListener.onClick(TicketView.this);
						}
					}
				});
			}
			else {
				purchaseButton.setVisibility(View.GONE);
			}
		}
	}

	@Deprecated
	public void setExpandPrice(final boolean expandPrice) {
		this.expandPrice = expandPrice;
	}

	public void setPurchaseOnClickListener(final OnClickListener purchaseOnClickListener) {
		this.purchaseOnClickListener = purchaseOnClickListener;
	}

	public void setTicket(final Ticket ticket) {
		this.ticket = ticket;
		refreshView();
	}
}
