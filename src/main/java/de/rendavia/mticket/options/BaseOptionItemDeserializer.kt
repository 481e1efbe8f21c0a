/*
 * Turns one JSON object from the options list into a concrete option item, choosing the class from
 * the object's "type" field. Gson does the field parsing for that class, and the result is then
 * bound to the fragment and context this deserializer was built with. Its text and info are then
 * resolved from the app resources. A non-object element, or an unknown type name, yields null
 * rather than an error, so that entry ends up as null instead of failing the parse.
 */
package de.rendavia.mticket.options

import android.content.Context

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import de.rendavia.mticket.gson.GsonHelper
import de.rendavia.mticket.options.items.BackendOptionItem
import de.rendavia.mticket.options.items.BaseOptionItem
import de.rendavia.mticket.options.items.BrowserOptionItem
import de.rendavia.mticket.options.items.CredentialsChangeOptionItem
import de.rendavia.mticket.options.items.CustomerDataOptionItem
import de.rendavia.mticket.options.items.DeleteAccountOptionItem
import de.rendavia.mticket.options.items.EmailOptionItem
import de.rendavia.mticket.options.items.FingerprintOptionItem
import de.rendavia.mticket.options.items.GeolocationOptionItem
import de.rendavia.mticket.options.items.LinkExternalEntitlementOptionItem
import de.rendavia.mticket.options.items.LoginOptionItem
import de.rendavia.mticket.options.items.MessageOptionItem
import de.rendavia.mticket.options.items.PaymentOptionItem
import de.rendavia.mticket.options.items.PlayStoreOptionItem
import de.rendavia.mticket.options.items.PrefillCustomerDataAtUnregisteredPurchaseOptionItem
import de.rendavia.mticket.options.items.SubscriptionOptionItem
import de.rendavia.mticket.options.items.TConnectOptionItem
import de.rendavia.mticket.options.items.WebViewOptionItem
import de.rendavia.mticket.options.items.XiXoBillingOptionItem
import de.rendavia.mticket.options.items.XiXoSettingsOptionItem

import java.lang.reflect.Type

/**
 * Every item this instance produces is bound to the same context and fragment held here.
 */
class BaseOptionItemDeserializer(
        private val mContext: Context,
        private val mFragment: InfoOptionFragment
) : JsonDeserializer<BaseOptionItem> {

    /**
     * Keys must match the JSON "type" value exactly. For example, "biometric" selects
     * FingerprintOptionItem. A type name missing from this map makes deserialize return null for
     * that element.
     */
    private val classMap = mapOf(
            "biometric" to FingerprintOptionItem::class.java,
            "backend" to BackendOptionItem::class.java,
            "delete_account" to DeleteAccountOptionItem::class.java,
            "subscription" to SubscriptionOptionItem::class.java,
            "browser" to BrowserOptionItem::class.java,
            "customer_data" to CustomerDataOptionItem::class.java,
            "tconnect_permissions" to TConnectOptionItem::class.java,
            "customer_data_prefill" to PrefillCustomerDataAtUnregisteredPurchaseOptionItem::class.java,
            "change_credentials" to CredentialsChangeOptionItem::class.java,
            "email" to EmailOptionItem::class.java,
            "external" to LinkExternalEntitlementOptionItem::class.java,
            "location" to GeolocationOptionItem::class.java,
            "login" to LoginOptionItem::class.java,
            "payment" to PaymentOptionItem::class.java,
            "playstore" to PlayStoreOptionItem::class.java,
            "message" to MessageOptionItem::class.java,
            "webview" to WebViewOptionItem::class.java,
            "xixo_settings" to XiXoSettingsOptionItem::class.java,
            "xixo_billing" to XiXoBillingOptionItem::class.java
    )

    /**
     * The return type is nullable, so a caller parsing a list of items can receive null entries
     * and must handle them.
     */
    override fun deserialize(json: JsonElement,
                             typeOfT: Type,
                             context: JsonDeserializationContext
    ): BaseOptionItem? {
        if (json.isJsonObject) {
            val typeName = GsonHelper.getString(json.asJsonObject, KEY_TYPE)
            // Any name with no entry in classMap stops here with null, before Gson is asked to
            // build anything.
            val itemClass = classMap[typeName] ?: return null
            // The concrete class is passed instead of typeOfT, so Gson builds the subclass and
            // fills the fields that only that subclass declares.
            val baseOptionItem = context.deserialize<BaseOptionItem>(json, itemClass)
            // Binding and resource resolution run only when Gson returned an object.
            baseOptionItem?.let {
                resolveResourceStrings(mFragment, mContext, it)
            }
            return baseOptionItem
        }
        return null
    }

    /**
     * The fragment and context are assigned before resolveTextAndInfo is called, so the item
     * already holds both while its text is resolved from the given resources.
     */
    private fun resolveResourceStrings(fragment: InfoOptionFragment, context: Context, item: BaseOptionItem) {
        item.apply {
            optionFragment = fragment
            this.context = context
            resolveTextAndInfo(context.resources)
        }
    }

    companion object {
        private const val KEY_TYPE = "type"
    }
}
