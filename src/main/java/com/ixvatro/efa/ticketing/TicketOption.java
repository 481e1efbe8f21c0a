/*
 * Models one choice made while configuring a ticket, such as zone, origin, destination, via route,
 * user type or validity date. After construction, one initAs call sets the type and title.
 * dataSelected then turns the user's pick into selectedData and, for several types, writes it onto
 * the ticket, while getVisualLine renders the choice and getOrder ranks it.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TicketOption {
	public String type;
	public int titleResId;
	public String value;
	public Map<String, String> data; // optional generic data - clients will need to handle.
	
	public Ticket ticket = null;
	
	/**
	 * Both lists stay null until addRoute or addOdv creates them, or until the copy constructor
	 * copies a prototype's lists.
	 */
	public List<TicketOptionViaRoute> routeTitles = null;
	public List<Odv> odvs;
	
	public static final String TYPE_ZONE = "zone";
	public static final String TYPE_ORIGIN = "origin";
	public static final String TYPE_DESTINATION = "destination";
	public static final String TYPE_VIA = "via";
	public static final String TYPE_TIME = "time"; // valid time
	public static final String TYPE_USER = "user";
	public static final String TYPE_VALID_DATE_FROM = "validDateFrom";
	public static final String TYPE_VALID_DATE_TO = "validDateTo";
	public static final String TYPE_VALID_TIME_FROM = "validTimeFrom";
	
	/**
	 * getOrder returns an option's index in this list, e.g. zone gives 0 and validDateTo gives 7;
	 * time is not listed, so it gives -1.
	 */
	public List<String> order = Arrays.asList(
			TYPE_ZONE,
			TYPE_ORIGIN,
			TYPE_DESTINATION,
			TYPE_VIA,
			TYPE_USER,
			TYPE_VALID_DATE_FROM,
			TYPE_VALID_TIME_FROM,
			TYPE_VALID_DATE_TO
			);
	
	public boolean complexSearchEnabled = false;
	
	public Object selectedData;				// may contain a variety of values - strings, odv, etc. do not assume a single type

	/**
	 * type stays null until an initAs method runs; dataSelected calls type.equals, so an initAs
	 * call must come first.
	 */
	public TicketOption(Ticket ticket, String value) {
		this.ticket = ticket;
		this.value = value;
	}
	
	/**
	 * Copies the prototype's settings for another ticket. The route and stop lists become new
	 * lists, so adding to one side leaves the other unchanged, while selectedData still refers to
	 * the same object and data is not copied.
	 */
	public TicketOption(TicketOption prototype, Ticket ticket) {
		this.type = prototype.type;
		this.titleResId = prototype.titleResId;
		this.value = prototype.value;
		this.ticket = ticket;
		this.complexSearchEnabled = prototype.complexSearchEnabled;
		this.selectedData = prototype.selectedData;
		if (prototype.routeTitles != null)
			this.routeTitles = new ArrayList<TicketOption.TicketOptionViaRoute>(prototype.routeTitles); // copy the list in case it's modified.
		if (prototype.odvs != null)
			this.odvs = new ArrayList<Odv>(prototype.odvs);
	}

	public TicketOption initAsZone(final int titleResId) {
		type = TYPE_ZONE;
		// A negative titleResId selects the default string resource, and zero or more is used as
		// given; the other initAs methods follow the same rule.
		this.titleResId = (titleResId > -1? titleResId : R.string.zone);
		return this;
	}
	
	public TicketOption initAsOrigin(final int titleResId) {
		type = TYPE_ORIGIN;
		this.titleResId = (titleResId > -1? titleResId : R.string.from);
		return this;
	}
	
	public TicketOption initAsDestination(final int titleResId) {
		type = TYPE_DESTINATION;
		this.titleResId = (titleResId > -1? titleResId : R.string.to);
		return this;
	}

	public TicketOption initAsVia(final int titleResId) {
		type = TYPE_VIA;
		this.titleResId = (titleResId > -1? titleResId : R.string.via);
		return this;
	}
	
	public TicketOption initAsUser(final int titleResId) {
		type = TYPE_USER;
		this.titleResId = (titleResId > -1? titleResId : R.string.user);
		return this;
	}
	
	public TicketOption initAsValidDateFrom(final int titleResId) {
		type = TYPE_VALID_DATE_FROM;
		this.titleResId = (titleResId > -1? titleResId : R.string.date);
		return this;
	}
	
	public TicketOption initAsValidTimeFrom(final int titleResId) {
		type = TYPE_VALID_TIME_FROM;
		this.titleResId = (titleResId > -1? titleResId : R.string.time);
		return this;
	}
	
	/**
	 * Sets type validDateTo, not a time type, with the date string as the default title.
	 */
	public TicketOption initAsValidTimeTo(final int titleResId) {
		type = TYPE_VALID_DATE_TO;
		this.titleResId = (titleResId > -1? titleResId : R.string.date);
		return this;
	}
	
	public void addOdv(Odv odv){
		if (this.odvs == null)
			odvs = new ArrayList<Odv>();
		odvs.add(odv);
	}

	public void addRoute(String routeTitle, String routeVia) {
		if (this.routeTitles == null) {
			routeTitles = new ArrayList<TicketOption.TicketOptionViaRoute>();
		}
		
		routeTitles.add(new TicketOptionViaRoute(routeTitle, routeVia));
	}
	
	/**
	 * data is the text the user picked and index is its position in the offered list; index is
	 * read only for origin or destination with complexSearchEnabled.
	 */
	public void dataSelected(String data, int index) {
		if (type.equals(TYPE_ZONE)) {
			ticket.setTariffArea(data);
			selectedData = data;
		} else if (type.equals(TYPE_ORIGIN) || type.equals(TYPE_DESTINATION)) {
			Odv newOdv = new Odv();
			// With complex search, the stop comes from odvs at index, which must be in range;
			// otherwise a new stop is built with an empty name and the picked text as its place
			// name.
			if (this.complexSearchEnabled) {
				// get from odv
				newOdv = odvs.get(index);
			} else {
				newOdv.setName("");
				newOdv.setPlaceName(data);
			}
			selectedData = newOdv;
			if (type.equals(TYPE_ORIGIN)) {
				ticket.setOrigin(newOdv);
			} else {
				ticket.setDestination(newOdv);
			}
		} else if (type.equals(TYPE_VIA)) {
			// Takes the via value of the first route whose title equals the pick; if none matches,
			// selectedData keeps its previous value.
			for (TicketOptionViaRoute r : routeTitles) {
				if (r.title.equals(data)) {
					selectedData = r.via;
					break;
				}
			}
		} else if (type.equals(TYPE_USER)) {
			ticket.setOwnerType(data);
			selectedData = data;
		} else if (type.equals(TYPE_VALID_DATE_FROM) && value.equals("fieldDateYearMonthDay")) {
			// Parses a full month name and a four-digit year in the default locale. If parsing
			// fails, the ticket's valid-from is set to null while selectedData still holds the
			// text.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
			Date date = null;
			try {
				date = sdf.parse(data);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			selectedData = data;
			ticket.setValidFrom(date);
		} else {
			selectedData = data;
		}
	}
	
	public void setGenericData(Map<String, String> genericData) {
		data = genericData;
	}
	
	public boolean isValid() {
		return (selectedData != null);
	}
	
	public void reset() {
		selectedData = null;
	}
	
	/**
	 * Shows the select prompt when nothing is chosen, a stop's full name, a string as is, or a
	 * date in the device's time or date format depending on type; any other kind of value gives an
	 * empty string.
	 */
	public String getVisualLine(Context context) {
		String visualLine = "";
		if (selectedData == null) {
			visualLine = context.getString(R.string.select);
		} else {
			if (selectedData instanceof Odv) {
				visualLine = ((Odv)selectedData).getFullName();
			} else if (selectedData instanceof String) {
				visualLine = (String)selectedData;
			} else if (selectedData instanceof Date) {
				Calendar date = Calendar.getInstance();
				date.setTime((Date)selectedData);
				if (type.equals(TYPE_TIME) || type.equals(TYPE_VALID_TIME_FROM))
					visualLine = DateFormat.getTimeFormat(context).format(date.getTime());
				else {
					java.text.DateFormat df = DateFormat.getDateFormat(context);
					visualLine = df.format(date.getTime());
				}
			}
		}
		
		return visualLine;
	}
	
	public Integer getOrder() {
		return order.indexOf(type);
	}
	
    @Override
    public String toString() {
        return "TicketOption [type=" + type + ", value=" + value + ", selectedData=" + selectedData + ", complexSearchEnabled=" + complexSearchEnabled + "]";
    }

	/**
	 * Non-static, so each route holds a reference to the option that created it.
	 */
	public class TicketOptionViaRoute {
		public String title;
		public String via;
		
		public TicketOptionViaRoute(final String title, final String via) {
			this.title = title;
			this.via = via;
		}
	}
}
