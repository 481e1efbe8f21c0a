/*
 * Records one bought ticket: transaction time, identifiers, price, barcode, optional holder
 * details and a map of custom option values. isValid reads the expiry from that map. toJson and
 * fromJson convert the ticket to and from a Gson object, writing custom options as key/value
 * pairs. Options read back from JSON keep only their name, with free-text type and no values,
 * which still works as map keys because option equality is by name. The protected no-argument
 * constructor leaves every field null or zero for subclasses such as the balance type.
 */
package com.ixvatro.efa.mentzticketing.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MentzTicketingPurchasedTicket implements Serializable {

	private final long transactionTime;
	private final String ticketID;
	private final String ticketName;
	private final String sku;
	private final String barcode;
	private final float price;
	private final Map<MentzTicketingCustomOption, String> customOptions;
	private final String description;
	private final String userName;
	private final String gender;
	private final String birthdate;

	protected MentzTicketingPurchasedTicket() {
		this.transactionTime = 0;
		this.ticketID = null;
		this.ticketName = null;
		this.sku = null;
		this.price = 0;
		// A mutable empty HashMap here, unlike the read-only views the public constructors store.
		this.customOptions = new HashMap<MentzTicketingCustomOption, String>();
		this.barcode = null;
		this.description = null;
		this.userName = null;
		this.gender = null;
		this.birthdate = null;
	}

	public MentzTicketingPurchasedTicket(long transactionTime, String ticketID, String ticketName, String sku, float price, Map<MentzTicketingCustomOption, String> customOptions, String barcode, String description, String userName, String gender, String birthdate) {
		this.transactionTime = transactionTime;
		this.ticketID = ticketID;
		this.ticketName = ticketName;
		this.sku = sku;
		this.price = price;
		// A null map throws NullPointerException. The view reflects later changes to the caller's
		// map.
		this.customOptions = Collections.unmodifiableMap(customOptions);
		this.barcode = barcode;
		this.description = description;
		this.userName = userName;
		this.gender = gender;
		this.birthdate = birthdate;
	}

	/**
	 * Short form for tickets without holder details; user name, gender and birthdate stay null.
	 */
	public MentzTicketingPurchasedTicket(long transactionTime, String ticketID, String ticketName, String sku, float price, Map<MentzTicketingCustomOption, String> customOptions, String barcode, String description) {
		this.transactionTime = transactionTime;
		this.ticketID = ticketID;
		this.ticketName = ticketName;
		this.sku = sku;
		this.price = price;
		this.customOptions = Collections.unmodifiableMap(customOptions);
		this.barcode = barcode;
		this.description = description;
		this.userName = null;
		this.gender = null;
		this.birthdate = null;
	}

	// the ticket is valid while its "validUntil" custom option lies in the future
	public boolean isValid() {
		String validFrom = null;
		String validUntil = null;
		// Option names are matched ignoring case. If several options match, the one iterated last
		// wins, and the map's iteration order is not defined.
		for (Map.Entry<MentzTicketingCustomOption, String> entry: customOptions.entrySet()) {
			if (entry.getKey().getName().equalsIgnoreCase("validFrom")) validFrom = entry.getValue();
			else if (entry.getKey().getName().equalsIgnoreCase("validUntil")) validUntil = entry.getValue();
		}
		// A ticket without an expiry option counts as not valid.
		if (validUntil == null) return false;
		try {
			// The text must match the format from
			// MentzTicketingManager.getTicketingSystemDateTimeFormat, and a parse failure also
			// makes the ticket invalid.
			Date untilDate = MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(validUntil);
			// Strictly in the future only: an expiry equal to the current timestamp gives a
			// difference of 0 and so false.
			return untilDate.getTime()-MentzTicketingManager.nowTimeStamp() > 0;
		}
		catch (ParseException e) {
			return false;
		}
	}

	public long getTransactionTime() {
		return transactionTime;
	}

	public String getTicketID() {
		return ticketID;
	}

	public String getTicketName() {
		return ticketName;
	}

	public String getSku() {
		return sku;
	}

	public float getPrice() {
		return price;
	}

	public Map<MentzTicketingCustomOption, String> getCustomOptions() {
		return customOptions;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getDescription() {
		return description;
	}

	public String getUserName() { return userName; }

	public String getGender() { return gender; }

	public String getBirthdate() { return birthdate; }

	/**
	 * Writes the keys that fromJson reads back. addProperty stores null strings as JSON null, and
	 * each custom option becomes a {key, value} object carrying only the option's name.
	 */
	public String toJson() {
		JsonObject retVal = new JsonObject();
		retVal.addProperty("transactionTime", transactionTime);
		retVal.addProperty("ticketName", ticketName);
		retVal.addProperty("ticketID", ticketID);
		retVal.addProperty("sku", sku);
		retVal.addProperty("price", price);
		JsonArray customOptionsArray = new JsonArray();
		for (Map.Entry<MentzTicketingCustomOption, String> entry: customOptions.entrySet()) {
			JsonObject array = new JsonObject();
			array.addProperty("key", entry.getKey().getName());
			array.addProperty("value", entry.getValue());
			customOptionsArray.add(array);
		}
		retVal.add("custom_options", customOptionsArray);
		retVal.addProperty("barcode", barcode);
		retVal.addProperty("description", getDescription());
		retVal.addProperty("userName", userName);
		retVal.addProperty("gender", gender);
		retVal.addProperty("birthdate", birthdate);
		return retVal.toString();
	}

	/**
	 * Reverses toJson. transactionTime, ticketID, sku and barcode are read without checks, so each
	 * must be present and non-null or a Gson exception is thrown. ticketName, description and the
	 * holder fields fall back to null when absent or null.
	 */
	public static MentzTicketingPurchasedTicket fromJson(JsonObject array) {
		String ticketName = array.has("ticketName") && !array.get("ticketName").isJsonNull() ? array.get("ticketName").getAsString() : null;
		// A missing price becomes -1, which a price of 0 from the protected constructor cannot be
		// confused with.
		float price = array.has("price") ? array.get("price").getAsFloat() : -1;
		String description = array.has("description") && !array.get("description").isJsonNull() ? array.get("description").getAsString() : null;
		String userName = array.has("userName") && !array.get("userName").isJsonNull() ? array.get("userName").getAsString(): null;
		String gender = array.has("gender") && !array.get("gender").isJsonNull() ? array.get("gender").getAsString(): null;
		String birthdate = array.has("birthdate") && !array.get("birthdate").isJsonNull() ? array.get("birthdate").getAsString(): null;
		Map<MentzTicketingCustomOption, String> customOptions = new HashMap<MentzTicketingCustomOption, String>();
		// Any other shape, or a missing key, leaves the ticket with an empty option map.
		if (array.has("custom_options") && array.get("custom_options").isJsonArray()) {
			for (JsonElement item: array.get("custom_options").getAsJsonArray()) {
				JsonObject customOptionObject = item.getAsJsonObject();
				// Each entry becomes a name-only option with type code "default", which maps to
				// free text, and an empty value list. Because option equality is by name, a
				// repeated key overwrites the earlier value.
				customOptions.put(new MentzTicketingCustomOption(customOptionObject.get("key").getAsString(), "default", new ArrayList<String>(1)), customOptionObject.get("value").getAsString());
			}
		}
		return new MentzTicketingPurchasedTicket(array.get("transactionTime").getAsLong(), array.get("ticketID").getAsString(), ticketName, array.get("sku").getAsString(), price, customOptions, array.get("barcode").getAsString(), description, userName, gender, birthdate);

	}

	@Override
	public String toString() {
		// Printing a ticket yields its full JSON text, including the holder fields.
		return toJson();
	}

}
