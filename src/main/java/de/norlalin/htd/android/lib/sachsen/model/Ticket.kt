/*
 * Holds one ticket offer as read from JSON by Gson, with each property bound through
 * @SerializedName to a JSON key of the same spelling. The non-null properties carry display and
 * tariff texts, price and currency as strings, integer product and traveler numbers, validity
 * texts and the buyable and personal-data flags. The nullable properties hold optional details:
 * start, destination and numbered via stop fields, dates, an id, a version and the traveler data
 * requirements. The class implements Serializable, so a whole instance can go through Java
 * serialization, provided any non-null RequiredInfo value is serializable too. decimalPrice turns
 * the price text into a number for arithmetic.
 */
package de.norlalin.htd.android.lib.sachsen.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

data class Ticket(
    @SerializedName("displayText")
    val displayText: String,
    @SerializedName("tariffInfoLink")
    val tariffInfoLink: String,
    @SerializedName("tariffInfo")
    val tariffInfo: String,
    @SerializedName("hintText")
    val hintText: String,
    @SerializedName("price")
    val price: String,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("qty")
    val qty: Int,
    @SerializedName("productNr")
    val productNr: Int,
    @SerializedName("startNr")
    val startNr: String,
    @SerializedName("zielNr")
    val zielNr: String,
    @SerializedName("skvpNr")
    val skvpNr: Int,
    @SerializedName("buyable")
    val buyable: Boolean,
    @SerializedName("pvNr")
    val pvNr: Int,
    @SerializedName("travelerText")
    val travelerText: String?,
    @SerializedName("mainTraveler")
    val mainTraveler: Int,
    @SerializedName("forTravelers")
    val forTravelers: List<Int>,
    @SerializedName("spartialValidity")
    val spartialValidity: String,
    @SerializedName("timeValidity")
    val timeValidity: String,
    @SerializedName("tkvpNr")
    val tkvpNr: String,
    @SerializedName("validFrom")
    val validFrom: String?,
    @SerializedName("preorderFrom")
    val preorderFrom: String?,
    @SerializedName("preorderUntil")
    val preorderUntil: String?,
    @SerializedName("id")
    val id: String?,
    @SerializedName("via2HaltestelleDhid")
    val via2HaltestelleDhid: String?,
    @SerializedName("via2HaltestelleText")
    val via2HaltestelleText: String?,
    @SerializedName("via2HaltestelleId")
    val via2HaltestelleId: String?,
    @SerializedName("via2OrtText")
    val via2OrtText: String?,
    @SerializedName("via2Nr")
    val via2Nr: String?,
    @SerializedName("via3HaltestelleDhid")
    val via3HaltestelleDhid: String?,
    @SerializedName("via3HaltestelleText")
    val via3HaltestelleText: String?,
    @SerializedName("via3HaltestelleId")
    val via3HaltestelleId: String?,
    @SerializedName("via3OrtText")
    val via3OrtText: String?,
    @SerializedName("via3Nr")
    val via3Nr: String?,
    @SerializedName("via4HaltestelleDhid")
    val via4HaltestelleDhid: String?,
    @SerializedName("via4HaltestelleText")
    val via4HaltestelleText: String?,
    @SerializedName("via4HaltestelleId")
    val via4HaltestelleId: String?,
    @SerializedName("via4OrtText")
    val via4OrtText: String?,
    @SerializedName("via4Nr")
    val via4Nr: String?,
    @SerializedName("via5HaltestelleDhid")
    val via5HaltestelleDhid: String?,
    @SerializedName("via5HaltestelleText")
    val via5HaltestelleText: String?,
    @SerializedName("via5HaltestelleId")
    val via5HaltestelleId: String?,
    @SerializedName("via5OrtText")
    val via5OrtText: String?,
    @SerializedName("via5Nr")
    val via5Nr: String?,
    @SerializedName("via6HaltestelleDhid")
    val via6HaltestelleDhid: String?,
    @SerializedName("via6HaltestelleText")
    val via6HaltestelleText: String?,
    @SerializedName("via6HaltestelleId")
    val via6HaltestelleId: String?,
    @SerializedName("via6OrtText")
    val via6OrtText: String?,
    @SerializedName("via6Nr")
    val via6Nr: String?,
    @SerializedName("via7HaltestelleDhid")
    val via7HaltestelleDhid: String?,
    @SerializedName("via7HaltestelleText")
    val via7HaltestelleText: String?,
    @SerializedName("via7HaltestelleId")
    val via7HaltestelleId: String?,
    @SerializedName("via7OrtText")
    val via7OrtText: String?,
    @SerializedName("via7Nr")
    val via7Nr: String?,
    @SerializedName("via8HaltestelleDhid")
    val via8HaltestelleDhid: String?,
    @SerializedName("via8HaltestelleText")
    val via8HaltestelleText: String?,
    @SerializedName("via8HaltestelleId")
    val via8HaltestelleId: String?,
    @SerializedName("via8OrtText")
    val via8OrtText: String?,
    @SerializedName("via8Nr")
    val via8Nr: String?,
    @SerializedName("via9HaltestelleDhid")
    val via9HaltestelleDhid: String?,
    @SerializedName("via9HaltestelleText")
    val via9HaltestelleText: String?,
    @SerializedName("via9HaltestelleId")
    val via9HaltestelleId: String?,
    @SerializedName("via9OrtText")
    val via9OrtText: String?,
    @SerializedName("via9Nr")
    val via9Nr: String?,
    @SerializedName("viaHaltestelleDhid")
    val viaHaltestelleDhid: String?,
    @SerializedName("viaHaltestelleText")
    val viaHaltestelleText: String?,
    @SerializedName("viaHaltestelleId")
    val viaHaltestelleId: String?,
    @SerializedName("viaOrtText")
    val viaOrtText: String?,
    @SerializedName("viaNr")
    val viaNr: String?,
    @SerializedName("zielHaltestelleDhid")
    val zielHaltestelleDhid: String?,
    @SerializedName("zielHaltestelleText")
    val zielHaltestelleText: String?,
    @SerializedName("zielHaltestelleId")
    val zielHaltestelleId: String?,
    @SerializedName("zielOrtText")
    val zielOrtText: String?,
    @SerializedName("startHaltestelleDhid")
    val startHaltestelleDhid: String?,
    @SerializedName("startHaltestelleText")
    val startHaltestelleText: String?,
    @SerializedName("startHaltestelleId")
    val startHaltestelleId: String?,
    @SerializedName("startOrtText")
    val startOrtText: String?,
    @SerializedName("version")
    val version: String?,
    @SerializedName("requiresPersonalData")
    val requiresPersonalData: Boolean,
    @SerializedName("requiredInformationMainTraveler")
    val requiredInformationMainTraveler: RequiredInfo?,
    @SerializedName("requiredInformationAdditionalTravelers")
    val requiredInformationAdditionalTravelers: RequiredInfo?
) : Serializable {
    // Parses price with Kotlin's String.toBigDecimal, which keeps the exact decimal digits and
    // scale. For example, "2.50" gives 2.50 with scale 2, so compare it to 2.5 with compareTo
    // rather than equals. The text must use a dot as the decimal separator: "2,50" or an empty
    // string throws NumberFormatException, and nothing here catches it. currency is not consulted,
    // so the caller must pair the result with it.
    fun decimalPrice(): BigDecimal = price.toBigDecimal()
}
