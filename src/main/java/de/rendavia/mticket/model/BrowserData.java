/*
 * Carries the browser step of a purchase: a type, redirect, done and cancel URLs, and two JSON
 * objects holding redirect parameters and general parameters. Instances are built from the service
 * DTO by fromDto, or empty through the public constructor and then filled by the setters. They are
 * moved between Android components as a Parcelable, and getPaypalToken reads one value out of the
 * general parameters.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.rendavia.mobileservice.buy.dto.BrowserDataDto;
import de.rendavia.mticket.common.GsonParcelUtils;
import de.rendavia.mticket.common.GsonUtils;

public class BrowserData implements Parcelable {

    private String type;
    private String redirect_url;
    private String done_url;
    private String cancel_url;
    
    private JsonObject redirect_parameters;
    private JsonObject parameters;
    
    public BrowserData() {
    	
    }
    
    public String getType() {
        return type;
    }

    public String getDoneUrl() {
    	return done_url;
    }

    public void setDoneUrl(String doneUrl){
        done_url = doneUrl;
    }

    public String getRedirectUrl() {
    	return redirect_url;
    }

    public void setRedirectUrl(String redirectUrl){
        redirect_url = redirectUrl;
    }
    
    public String getCancelUrl() {
    	return cancel_url;
    }

    public void setCancelUrl(String cancelUrl){
        cancel_url = cancelUrl;
    }
    
    public JsonObject getRedirectParameters() {
    	return redirect_parameters;
    }
    
    public JsonObject getParameters() {
    	return parameters;
    }

    public void setParameters(JsonObject parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns a value only when "paypal_token" is a JSON primitive, so a number 42 comes back as
     * "42"; a missing key, JSON null, array or object gives null, as does a null parameters
     * object.
     */
    public String getPaypalToken() {
        if (parameters == null) {
            return null;
        }

        JsonElement paypalTokenJson = parameters.get("paypal_token");
        if (paypalTokenJson instanceof JsonPrimitive) {
            return paypalTokenJson.getAsString();
        }

        return null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, four strings and then two
     * JSON values, each passed through GsonUtils.asObjectOrNull before being stored; changing
     * either method's order alone would shift every later field.
     */
    private BrowserData(Parcel in) {
    	this.type = in.readString();
    	this.redirect_url = in.readString();
    	this.done_url = in.readString();
    	this.cancel_url = in.readString();
    	this.redirect_parameters = GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
    	this.parameters = GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(type);
    	dest.writeString(redirect_url);
    	dest.writeString(done_url);
    	dest.writeString(cancel_url);
    	GsonParcelUtils.writeToParcel(redirect_parameters, dest);
    	GsonParcelUtils.writeToParcel(parameters, dest);
    }
    
	public static final Parcelable.Creator<BrowserData> CREATOR = new Parcelable.Creator<BrowserData>() {
		@Override
		public BrowserData createFromParcel(Parcel source) {
			return new BrowserData(source);
		}

		@Override
		public BrowserData[] newArray(int size) {
			return new BrowserData[size];
		}
	};

    /**
     * Copies the four strings directly. Each parameter value is turned into text with toString and
     * parsed back, so the model holds its own Gson JsonObject. Parsing throws if that text is
     * malformed JSON or is not a JSON object.
     */
    public static BrowserData fromDto(BrowserDataDto browserDataDto) {
        final BrowserData dobject = new BrowserData();
        dobject.type = browserDataDto.getType();
        dobject.redirect_url = browserDataDto.getRedirectUrl();
        dobject.done_url = browserDataDto.getDoneUrl();
        dobject.cancel_url = browserDataDto.getCancelUrl();
        dobject.redirect_parameters = browserDataDto.getRedirectParameters() == null ? null
                : JsonParser.parseString(browserDataDto.getRedirectParameters().toString()).getAsJsonObject();
        dobject.parameters = browserDataDto.getParameters() != null
                ? JsonParser.parseString(browserDataDto.getParameters().toString()).getAsJsonObject() : null;
        return dobject;
    }
}
