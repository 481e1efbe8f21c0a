/*
 * Shows one stored card's ticket type, zones and validity period in an inflated layout, using text
 * colour and weight to mark whether the card is valid. setTicketData drives it by calling
 * setIsTicketValid first, because setTicketPeriodOfValidity later picks its wording from the
 * validity state that call stores. It then fills the type, zone and period fields from the same
 * card.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;

public class PolygoCardView extends RelativeLayout {

    private TextView ticketType;
    private TextView zone;
    private TextView periodOfValidity;

    /**
     * Last state passed to setIsTicketValid. setTicketPeriodOfValidity switches on it, so it must
     * be set before that method runs.
     */
    private PolygoCard.PolygocardValidity polygocardValidity;

    private boolean isTicketValid = true;

    public PolygoCardView(Context context) {
        super(context);
        init(context);
    }

    public PolygoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PolygoCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing attachToRoot true adds the layout's views to this view, so the findViewById
        // calls below can find them immediately.
        inflater.inflate(R.layout.view_polygo_card, this, true);

        ticketType = findViewById(R.id.ticket_type);
        zone = findViewById(R.id.zone);
        periodOfValidity = findViewById(R.id.period_of_validity);
    }

    /*
		Set Methods
	 */
    
    public void setTicketType(String ticketType) {
        // Each setter skips silently when its text view was not found in the inflated layout.
        if (this.ticketType != null) {
            this.ticketType.setText(ticketType);
        }
    }
    
    public void setTicketType(int cardTypeResourceId, boolean isFirstClass) {
    	
    	if (this.ticketType != null) {
	    	try {
	    		// -1 marks a card without a type resource and selects the manual ticket-type text.
	    		// A failed lookup, such as an id with no matching string, is caught and falls back
	    		// to the same text.
	    		if (cardTypeResourceId == -1) {
	    			this.ticketType.setText(this.getContext().getString(R.string.tickettype_manual));
	    		} else {
	    			this.ticketType.setText(this.getContext().getString(cardTypeResourceId));
	    		}
			} catch (Exception e) {
				this.ticketType.setText(this.getContext().getString(R.string.tickettype_manual));
			}
    	}
    }

    public void setTicketZone(PolygoCard card) {
        if (zone != null) {
        	// A zone array of exactly eight entries selects the all-zones text. Two to seven
        	// entries use the multiple-zones wording and any smaller count the single-zone
        	// wording, both formatted with getValidZonesAsString. For example, three zones take
        	// the multiple branch.
        	if (card.getValidZones().length == 8) {
        		zone.setText(this.getResources().getString(R.string.for_zone_all));
        	} else if (card.getValidZones().length > 1) {
        		zone.setText(this.getResources().getString(R.string.for_zone_multiple, card.getValidZonesAsString()));
			} else {
				zone.setText(this.getResources().getString(R.string.for_zone_single, card.getValidZonesAsString()));
			}
        }
    }

    public void setTicketPeriodOfValidity(String validFrom, String validTo) {
        if (periodOfValidity != null) {
            // VALID shows validTo as an end date, VALID_IN_THE_FUTURE shows validFrom as a start
            // date, and EXPIRED shows validTo as the expiry date. Any other state leaves the
            // previous text in place.
            switch (polygocardValidity){
                case VALID:
                    periodOfValidity.setText(this.getResources().getString(R.string.valid_until, validTo));
                    break;
                case VALID_IN_THE_FUTURE:
                    periodOfValidity.setText(this.getResources().getString(R.string.valid_from, validFrom));
                    break;
                case EXPIRED:
                    periodOfValidity.setText(this.getResources().getString(R.string.expired_from, validTo));
                    break;
                default:
                    break;
            }
        }
    }

    /*
        Set the text colors based on the validity of the ticket.
        For tickets that are not valid, the zone is shown in grey and the
        period of validity in bold.
     */
    public void setIsTicketValid(PolygoCard.PolygocardValidity polygocardValidity) {
        this.polygocardValidity = polygocardValidity;;
        // Colours change only when both the type and zone views exist. The type text is black in
        // both branches, so only the zone colour and the period's weight differ between valid and
        // other states.
        if (ticketType != null && zone != null) {
            if (polygocardValidity == PolygoCard.PolygocardValidity.VALID) {
                ticketType.setTextColor(this.getResources().getColor(R.color.black));
                zone.setTextColor(this.getResources().getColor(R.color.black));
                periodOfValidity.setTypeface(null, Typeface.NORMAL);
            } else {
                ticketType.setTextColor(this.getResources().getColor(R.color.black));
                zone.setTextColor(this.getResources().getColor(R.color.grey));
                periodOfValidity.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /*
        Main set method, which has to be used by an instance of this class
        to set the values of the entire card.
     */
    public void setTicketData(PolygoCard card) {
        // Validity goes first because setTicketPeriodOfValidity reads the state stored here.
        this.setIsTicketValid(card.getValidity(null));
        this.setTicketType(card.getCardTypeResourceId(), card.getIsFirstClass());
        this.setTicketZone(card);
        this.setTicketPeriodOfValidity(card.getValidFrom(), card.getValidTo());
    }
}
