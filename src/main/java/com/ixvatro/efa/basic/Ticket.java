/*
 * Models one fare product, optionally tied to an origin, via and destination, that a shopping cart
 * can hold and show. The cart-facing methods getTitle, getPrice, getFormattedPrice and
 * getDescription derive their output from the same fields the setters fill. A new instance takes
 * its currency and unit name from the app configuration, while copy() builds a new ticket whose
 * stops and ticket-option list are rebuilt and whose other references are shared with the source.
 * addTicketOption keeps options sorted by their order value and sets each one's ticket field to
 * this ticket. Equality and hashing look only at a subset of the fields, and static helpers look
 * up translated display names.
 */
package com.ixvatro.efa.basic;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketExtension;
import com.ixvatro.efa.ticketing.TicketOption;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java serialization writes every non-transient field, so any Odv, TicketOption or TicketExtension
 * held here must itself be serializable for that to succeed.
 */
public class Ticket implements Serializable, ShoppingCart.ShoppingCartItem {

	/**
	 * Builds the lookup key by prefixing "Ticket." and turning each space into an underscore, e.g.
	 * "Day Pass" becomes "Ticket.Day_Pass"; when I18n hands the key back unchanged, the lookup
	 * counts as missing and the raw name is returned. The name must not be null, since replaceAll
	 * is called on it.
	 */
	public static String getTranslatedName(String name) {
		String translationKey = "Ticket." + name.replaceAll(" ", "_");
		String translatedText = I18n.getTicketName(translationKey);
		if (translatedText.equals(translationKey)) {
			return name;
		} else {
			return translatedText;
		}
	}

	/**
	 * Same scheme with a ".Child" suffix, e.g. "Day Pass" looks up "Ticket.Day_Pass.Child"; a
	 * missing child translation falls back to the raw name, not to the adult translation.
	 */
	public static String getTranslatedNameChild(String name) {
		String translationKey = "Ticket." + name.replaceAll(" ", "_") + ".Child";
		String translatedText = I18n.getTicketName(translationKey);
		if (translatedText.equals(translationKey)) {
			return name;
		} else {
			return translatedText;
		}
	}

	private String uid;
	/**
	 * Package-private, like several fields below, so classes in this package can assign it without
	 * going through the setter.
	 */
	Date validTo;
	private Date cancellableTo;
	private Odv origin;
	private Odv destination;
	String via;
    private String tariffInfo;

	/**
	 * Field initializers run before this body, so the "EUR" default survives only when the config
	 * has no currency code; the unit name is copied from config even when it is null.
	 */
	public Ticket() {
		if (AppConfig.getInstance().Ticket_CurrencyCode != null) {
			this.setCurrencyCode(AppConfig.getInstance().Ticket_CurrencyCode);
		}
		this.setUnitName(AppConfig.getInstance().Ticket_UnitName);
	}

	/**
	 * Copy-Constructor
	 */
	private Ticket(Ticket copySource) {
		// Does not call the public constructor, so the AppConfig currency and unit name are not
		// re-read and every value comes from the source. The Date fields, the backend and icon
		// arrays, the attributes map and the ticket extension end up as the same objects as in the
		// source, so changing one of them in place affects both tickets.
		this.comment = copySource.comment;
		this.grossFare = copySource.grossFare;
		this.secondaryTrafficNetworkId = copySource.secondaryTrafficNetworkId;
		this.tariffInfo = copySource.tariffInfo;
		this.ticketingBackends = copySource.ticketingBackends;
		this.validTo = copySource.validTo;
		this.uid = copySource.uid;
		this.cancellableTo = copySource.cancellableTo;
		// Origin and destination go through Odv.copy(), so the copy holds its own Odv objects
		// rather than the source's.
		if (copySource.origin != null) {
			this.origin = copySource.origin.copy();
		}
		if (copySource.destination != null) {
			this.destination = copySource.destination.copy();
		}
		this.via = copySource.via;
		this.category = copySource.category;
		this.currencyCode = copySource.currencyCode;
		this.details = copySource.details;
		this.fare = copySource.fare;
		this.key = copySource.key;
		this.name = copySource.name;
		this.person = copySource.person;
		this.viewHierarchyLevel = copySource.viewHierarchyLevel;
		this.purchasable = copySource.purchasable;
		this.purchasedAt = copySource.purchasedAt;
		this.selectedTicketingBackend = copySource.selectedTicketingBackend;
		this.tariffArea = copySource.tariffArea;
		this.ticketExtension = copySource.ticketExtension;
		this.ticketingBackendIconResIds = copySource.ticketingBackendIconResIds;
		this.ownerType = copySource.ownerType;
		this.orgId = copySource.orgId;
		this.validFrom = copySource.validFrom;
		this.trafficNetworkId = copySource.trafficNetworkId;
		this.touchedZones = copySource.touchedZones;
		this.unitName = copySource.unitName;
		this.units = copySource.units;
		this.attributes = copySource.attributes;
	    this.isTicketCombination = copySource.isTicketCombination;
	    this.withoutPossessedTickets = copySource.withoutPossessedTickets;
	    // Each option is rebuilt into a new list through TicketOption(TicketOption, Ticket), with
	    // this copy as the ticket argument, and the source order is kept because the list is
	    // walked in sequence; a null source list stays null.
	    if (copySource.ticketOptions != null) {
            ticketOptions = new ArrayList<TicketOption>();
            for (TicketOption to : copySource.ticketOptions) {
                ticketOptions.add(new TicketOption(to, this));
            }
        }
	}

	private boolean isTicketCombination = false;
	private String category = null;
	/**
	 * Overwritten by the no-arg constructor when AppConfig supplies Ticket_CurrencyCode;
	 * getFormattedFare passes it to Currency.getInstance, so it must be a valid ISO 4217 code.
	 */
	private String currencyCode = "EUR";
	private String comment = null;
	private String details = null;
	/**
	 * Stays -1 until setFare is called; getFare, getPrice and getFormattedFare return or format
	 * that value as it is.
	 */
	private float fare = -1;
	/**
	 * Kept apart from fare and not used by equals, hashCode or the price methods.
	 */
	private float grossFare = -1;
	private String key = null;
	private String name = null;
	private String orgId = null;
	private String ownerType = null;
	private String person = null;
	private String secondaryTrafficNetworkId = null;
	String selectedTicketingBackend = null;
	private String tariffArea = null;
	TicketExtension ticketExtension = null;
	int[] ticketingBackendIconResIds = null;
	String[] ticketingBackends = null;
    /**
     * Stays null until the first addTicketOption or setTicketOptions call, so callers of
     * getTicketOptions must handle null.
     */
    List<TicketOption> ticketOptions = null;
	private String touchedZones = null;
	private String trafficNetworkId = null;
	private String unitName = null;
	private String units = null;

	int viewHierarchyLevel = 0;
	/**
	 * Created lazily by addAttribute; getAttribute and hasAttribute treat a null map as empty.
	 */
	Map<String, String> attributes = null;
	private boolean purchasable;
	Date purchasedAt;
	Date validFrom;

	/**
	 * Copied by copy() but ignored by equals and hashCode.
	 */
	private boolean withoutPossessedTickets;

	/**
	 * Null keys or values are dropped silently rather than stored, and an existing key is
	 * overwritten; the map is created on first use.
	 */
	public void addAttribute(String key, String value) {
		if (key == null || value == null) return;
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		attributes.put(key, value);
	}

	/**
	 * Sets the option's ticket field before storing it, then re-sorts the whole list by
	 * getOrder(), so each insert costs a full sort. Collections.sort is stable, so options with
	 * equal order keep their insertion order; a null getOrder() result can throw during the sort.
	 */
	public void addTicketOption(TicketOption ticketOption) {
	    ticketOption.ticket = this;
	    if (ticketOptions == null) {
	        ticketOptions = new ArrayList<TicketOption>();
	    }
	    ticketOptions.add(ticketOption);
        Collections.sort(ticketOptions, new Comparator<TicketOption>() {
            public int compare(TicketOption o1, TicketOption o2) {
                return o1.getOrder().compareTo(o2.getOrder());
            }
        });
    }

	/**
	 * Empties the list but keeps it non-null, so afterwards getTicketOptions returns an empty list
	 * rather than null.
	 */
	public void clearTicketOptions() {
	    if (ticketOptions != null) {
	        ticketOptions.clear();
	    }
	}

	/**
	 * Compares only the combination flag, fare, key, name, purchasable, purchase time, tariff
	 * area, uid, unit name, units and validity dates. Origin, destination, via, currency, options
	 * and attributes are ignored, so tickets for different routes with matching values count as
	 * equal. The getClass check keeps a subclass instance from ever equaling a plain Ticket.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Ticket other = (Ticket) obj;      
		if (isTicketCombination  != other.isTicketCombination)
		       return false;		
		// floatToIntBits makes NaN equal NaN and keeps 0.0 distinct from -0.0, matching the way
		// hashCode mixes in the fare.
		if (Float.floatToIntBits(fare) != Float.floatToIntBits(other.fare))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (purchasable != other.purchasable)
			return false;
		if (purchasedAt == null) {
			if (other.purchasedAt != null)
				return false;
		} else if (!purchasedAt.equals(other.purchasedAt))
			return false;
		if (getTariffArea() == null) {
			if (other.getTariffArea() != null)
				return false;
		} else if (!getTariffArea().equals(other.getTariffArea()))
			return false;
		if (uid== null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		if (unitName == null) {
			if (other.unitName != null)
				return false;
		} else if (!unitName.equals(other.unitName))
			return false;
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		if (validFrom == null) {
			if (other.validFrom != null)
				return false;
		} else if (!validFrom.equals(other.validFrom))
			return false;
		if (validTo == null) {
			if (other.validTo != null)
				return false;
		} else if (!validTo.equals(other.validTo))
			return false;
		return true;
	}

	/**
	 * Returns "" when no attribute was ever added but null when the map exists and lacks the key,
	 * so callers cannot rely on a non-null result.
	 */
	public String getAttribute(String key) {
		if (attributes == null) return "";
		return attributes.get(key);
	}

	public boolean hasAttribute(String key) {
		if (attributes == null) return false;
		return attributes.containsKey(key);
	}

	/**
	 * Linear scan in list order, which after addTicketOption is sorted by order, returning the
	 * first option whose type equals the argument; an option with a null type would throw here.
	 * Returns null when nothing matches or no list exists.
	 */
	public TicketOption findTicketOptionByType(String type) {
	    if (ticketOptions == null) return null;
        for (TicketOption ticketOption : ticketOptions) {
            if (ticketOption.type.equals(type)) {
                return ticketOption;
            }
        }
        return null;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public float getGrossFare() {
		return grossFare;
	}

	public void setGrossFare(float grossFare) {
		this.grossFare = grossFare;
	}

	public Date getCancellableTo() {
		return cancellableTo;
	}

	public String getCategory() {
		return category;
	}

	public String getCurrencyCode() {
		return this.currencyCode;
	}

    @Override
    public String getDescription(Context context) {
        // Builds text as zone label, tariff area, origin → via → destination, owner type; e.g.
        // label "Zone", area "A", origin "X", destination "Y" and nothing else gives "Zone A, X →
        // Y". A null area resets the text to empty, so the label shows only together with an area.
        // With a null context the label is empty and the result starts with a space.
        String s = "";
        if (context == null ) {
            s = "";
        } else {
            s = context.getString(R.string.zone);
        }
  
        s = (this.tariffArea != null) ? s + " " + this.tariffArea + ", " : "";
        s += (this.origin != null) ? this.origin.getFullName() : "";
        s += (this.via != null) ? " → " + this.via : "";
        s += (this.destination != null) ? " → " + this.destination.getFullName() : "";
        s += (this.ownerType != null) ? ", " + this.ownerType : "";
        // Collapses an arrow left dangling between commas, e.g. with area "A", an empty via and
        // owner "adult", "Zone A,  → , adult" becomes "Zone A, adult"; the next line then merges
        // doubled commas.
        s = s.replaceAll(", +→ +,", ",");
        s = s.replace(",,", ",");
        return s;
    }

	public Odv getDestination() {
		return destination;
	}

	public String getDetails() {
		return details;
	}

	/**
	 * Returns the ticket price in current currency.
	 */
	public final float getFare() {
		return fare;
	}

	public boolean getIsTicketCombination() {
	    return isTicketCombination;
	}

	/**
	 * Return decent preformatted price in form of a String 
	 */
	public String getFormattedFare() {
		  // The currency instance follows the JVM default locale for separators and symbol
		  // placement, and setCurrency switches the symbol to the ticket's currency.
		  // Currency.getInstance throws IllegalArgumentException for an unknown code and
		  // NullPointerException for null. An unset fare of -1 is formatted as a negative amount.
		  java.text.NumberFormat nf = java.text.NumberFormat.getCurrencyInstance();
		  
		  String currencyCode = getCurrencyCode();
		  
		  Currency curr = Currency.getInstance(currencyCode);
		  nf.setCurrency(curr);

		  return nf.format(getFare());
	}

    @Override
    public String getFormattedPrice() {
        // Cart-facing alias, so the cart shows the same text as getFormattedFare.
        return getFormattedFare();
    }

    public String getComment() {
    	return comment;
    }
    
    public void setComment(String comment) {
    	this.comment = comment;
    }

	public String getKey() {
		return key;
	}

	public final String getName() {
		return name;
	}

	public String getOrgId() {
		return orgId;
	}

	/**
	 * Returns the origin Odv, or null if none is set.
	 */
	public Odv getOrigin() {
		return origin;
	}

	public String getOwnerType() {
		return ownerType;
	}

	public String getPerson() {
		return person;
	}

    /**
     * Returns the ticket price.
     */
	@Override
    public float getPrice() {
        // Same value as getFare; grossFare plays no part in the cart price.
        return fare;
    }

	public Date getPurchasedAt() {
		return purchasedAt;
	}

	public String getSecondaryTrafficNetworkId() {
		return secondaryTrafficNetworkId;
	}

	/**
	 * Returns the selected ticketing backend or, if none is selected,
	 * the only available one; null otherwise.
	 */
	public String getSelectedTicketingBackend() {
		// E.g. with no selection, backends {"A"} yield "A", while {"A","B"} or an empty array
		// yield null.
		return (selectedTicketingBackend == null) 
				? (ticketingBackends!=null && ticketingBackends.length == 1) ? ticketingBackends[0] : null
				: selectedTicketingBackend;		
	}
	
	public String getTariffArea() {
		return tariffArea;
	}

    public String getTariffInfo() {
        return tariffInfo;
    }

	public TicketExtension getTicketExtension() {
		return ticketExtension;
	}

	/**
	 * Returns the stored array itself, so writes by the caller change this ticket.
	 */
	public int[] getTicketingBackendIconResId() {
		return ticketingBackendIconResIds;
	}
	
	public String[] getTicketingBackends() {
		return ticketingBackends;
	}
	
	public List<TicketOption> getTicketOptions() {
	    return ticketOptions;
	}

	@Override
	public String getTitle() {
		// Returns the raw name; no translation helper is applied here.
		return name;
	}

	public String getTouchedZones() {
		return touchedZones;
	}

	public String getTrafficNetworkId() {
		return trafficNetworkId;
	}

	public String getUid() {
		return uid;
	}

	public String getUnitName() {
		return unitName;
	}

	public final String getUnits() {
		return units;
	}

	public Date getValidFrom() {
		return validFrom;
	}
	
	public Date getValidTo() {
		return validTo;
	}

    public String getVia() {
        return via;
    }

    public int getViewHierarchyLevel() {
		return viewHierarchyLevel;
	}
	
	@Override
	public int hashCode() {
		// Mixes in the same fields equals compares except the combination flag, which stays
		// consistent with equals because equal tickets still hash alike; 1231 and 1237 are the
		// values Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(fare);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (purchasable ? 1231 : 1237);
		result = prime * result + ((purchasedAt == null) ? 0 : purchasedAt.hashCode());
		result = prime * result + ((getTariffArea() == null) ? 0 : getTariffArea().hashCode());
		result = prime * result + ((uid== null) ? 0 : uid.hashCode());
		result = prime * result + ((unitName == null) ? 0 : unitName.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((validFrom == null) ? 0 : validFrom.hashCode());
		result = prime * result + ((validTo == null) ? 0 : validTo.hashCode());
		return result;
	}

	public boolean isPurchasable() {
		return purchasable;
	}

	/**
	 * Stores the caller's map itself, so a later addAttribute writes into that same map; passing
	 * null returns to the empty state.
	 */
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public void setCancellableTo(Date cancellableTo) {
		this.cancellableTo = cancellableTo;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Not validated here; an unknown code only fails later, in getFormattedFare.
	 */
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setIsTicketCombination(boolean isTicketCombination) {
	    this.isTicketCombination = isTicketCombination;
	}

	
	public final void setFare(float fare) {
		this.fare = fare;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}

	public void setPurchasedAt(Date purchasedAt) {
		this.purchasedAt = purchasedAt;
	}

	public void setSecondaryTrafficNetworkId(String secondaryTrafficNetworkId) {
		this.secondaryTrafficNetworkId = secondaryTrafficNetworkId;
	}

	public void setSelectedTicketingBackend(String selectedTicketingBackend) {
		this.selectedTicketingBackend = selectedTicketingBackend;
	}

	public void setTariffArea(String tariffArea) {
		this.tariffArea = tariffArea;
	}

    public void setTariffInfo(String tariffInfo) {
        this.tariffInfo = tariffInfo;
    }

	public void setTicketExtension(TicketExtension ticketExtension) {
		this.ticketExtension = ticketExtension;
	}

	public void setTicketingBackendIconResId(int[] ticketingBackendIconResId) {
		this.ticketingBackendIconResIds = ticketingBackendIconResId;
	}

	public void setTicketingBackends(String[] ticketingBackends) {
		this.ticketingBackends = ticketingBackends;
	}
	
	/**
	 * Stores the list as given: unlike addTicketOption it neither sorts the list nor sets each
	 * option's ticket field.
	 */
	public void setTicketOptions(List<TicketOption> ticketOptions) {
	    this.ticketOptions = ticketOptions;
	}

	public void setTouchedZones(String touchedZones) {
		this.touchedZones = touchedZones;
	}

	public void setTrafficNetworkId(String trafficNetworkId) {
		this.trafficNetworkId = trafficNetworkId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public final void setUnits(String units) {
		this.units = units;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public void setViewHierarchyLevel(int viewHierarchyLevel) {
		this.viewHierarchyLevel = viewHierarchyLevel;
	}

	public void setWithoutPossessedTickets(boolean value) {
	    this.withoutPossessedTickets = value;
	}

    public boolean getWithoutPossessedTickets() {
        return this.withoutPossessedTickets;
    }

    @Override
	public String toString() {
		// Lists only a subset of fields; origin, destination and the options appear through their
		// own toString.
		return "Ticket [uid=" + uid + ", currencyCode=" + currencyCode
				+ ", fare=" + fare + ", name=" + name + ", tariffArea="
				+ tariffArea + ",  purchdhasedAt=" + purchasedAt
				+ " validFrom=" + validFrom + ", origin=" + origin	+ ", destination=" + destination
				+ ", via=" + via + ", ticketOptions=" + ticketOptions + "]";
	}

	public Ticket copy() {
		// See the copy constructor for which members are duplicated and which are shared with the
		// source.
		return new Ticket(this);
	}
}
