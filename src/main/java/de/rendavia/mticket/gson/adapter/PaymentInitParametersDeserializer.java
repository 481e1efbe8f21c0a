/*
 * Chooses the InitParameters subclass by comparing the object's "type" member with
 * PaymentApp.ID_MOBILE_PAY, then lets Gson read the object as that class.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.payment.app.InitParameters;
import de.rendavia.mticket.model.payment.app.InitParametersGooglePay;
import de.rendavia.mticket.model.payment.app.InitParametersMobilePay;
import de.rendavia.mticket.model.payment.app.PaymentApp;

import java.lang.reflect.Type;

/**
 * The parameters' type names the payment app: MobilePay's get their own class, all others are
 * Google Pay's.
 */
public class PaymentInitParametersDeserializer implements JsonDeserializer<InitParameters> {

    @Override
    public InitParameters deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A value that is not a JSON object gives null.
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        final JsonObject object = json.getAsJsonObject();
        // Only an exact match with the MobilePay id selects InitParametersMobilePay; a missing
        // "type" or any other value falls to InitParametersGooglePay.
        final boolean mobilePay = object.has("type") && PaymentApp.ID_MOBILE_PAY.equals(object.get("type").getAsString());
        // Passing the concrete class makes Gson fill that subclass's fields instead of asking for
        // InitParameters again.
        return context.deserialize(json, mobilePay ? InitParametersMobilePay.class : InitParametersGooglePay.class);
    }
}
