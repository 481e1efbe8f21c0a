/*
 * Payment holds one payment option, filled either from a PaymentDto or from an Android Parcel.
 * fromDto encodes the DTO to JSON with kotlinx.serialization, lets Gson fill the fields by their
 * JSON keys, and then replaces the layout blocks with blocks converted straight from the DTO.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because a
 * Parcel carries no field names. Most setters are private, so after construction only id,
 * has_additional_step, storable, isCustomerDefault and isSystemDefault can be reassigned from
 * outside. The has… helpers treat text that is null or whitespace-only as absent.
 */
package de.rendavia.mticket.model.payment

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import de.rendavia.mobileservice.payment.dto.PaymentDto
import de.rendavia.mticket.common.DefaultJsonUtils
import de.rendavia.mticket.common.GsonUtils
import de.rendavia.mticket.common.ListUtils
import de.rendavia.mticket.model.payment.app.InitParameters
import de.rendavia.mticket.model.product.BaseLayoutBlock
import de.rendavia.mticket.modelutils.BlockUtils
import java.util.ArrayList
import kotlin.jvm.JvmStatic
import kotlinx.serialization.encodeToString

/**
 * id is the only constructor argument; the Parcel constructor uses "" when the parcel holds a null
 * string in its place.
 */
public class Payment(
    public var id: String
) : Parcelable {
    public var method: String? = null
        private set

    public var provider: String? = null
        private set

    public var name: String? = null
        private set

    @SerializedName("logo_resource_identifier")
    public var logoResourceIdentifier: String? = null
        private set

    @SerializedName("logo_resource_identifier_quickcheckout")
    public var logoResourceIdentifierQuickcheckout: String? = null
        private set

    @SerializedName("logo_url")
    public var logoUrl: String? = null
        private set

    @SerializedName("quick_checkout_supported")
    public var isQuickCheckoutSupported: Boolean = false
        private set

    @SerializedName("hint_text")
    public var hintText: String? = null
        private set

    public var fee: Fee? = null
        private set

    /**
     * Stored privately and read through layoutBlocks and getLayoutBlocks. In fromDto, the value
     * Gson sets here is always overwritten by the converted DTO blocks.
     */
    @SerializedName("layout_blocks")
    private var mLayoutBlocks: List<BaseLayoutBlock>? = null

    public var has_additional_step: Boolean = false

    @SerializedName("needed_features")
    public var neededFeatures: List<String>? = null
        private set

    @SerializedName("stored")
    public var isStored: Boolean = false
        private set

    public var storable: Boolean = false

    @SerializedName("storable_standalone")
    public var isStorableStandalone: Boolean = false
        private set

    @SerializedName("customer_default")
    public var isCustomerDefault: Boolean = false

    @SerializedName("system_default")
    public var isSystemDefault: Boolean = false

    public var type: String? = null
        private set

    @SerializedName("deletable")
    public var isDeleteable: Boolean = false
        private set

    @SerializedName("default_settable")
    public var isDefaultSettable: Boolean = false
        private set

    @SerializedName("hint_text_for_anonymous_quick_checkout")
    public var hintTextForAnonymousQuickCheckout: String? = null
        private set

    public var tint_color: String? = null
        private set

    public var text_color: String? = null
        private set

    @SerializedName("init_parameters")
    public var initParameters: InitParameters? = null
        private set

    /**
     * Starts true for objects built with the primary constructor; the Parcel constructor
     * overwrites it with the stored byte.
     */
    @SerializedName("selectable")
    public var isSelectable: Boolean = true
        private set

    public val layoutBlocks: List<BaseLayoutBlock>?
        get() = mLayoutBlocks

    /**
     * With false, returns the stored list itself, the same reference that layoutBlocks gives; with
     * true, the result comes from BlockUtils.getChangeableFieldsOnly with its flag set to true.
     */
    public fun getLayoutBlocks(onlyChangeables: Boolean): List<BaseLayoutBlock>? {
        return if (!onlyChangeables) {
            mLayoutBlocks
        } else {
            BlockUtils.getChangeableFieldsOnly(mLayoutBlocks, true)
        }
    }

    /*
	 * 	-------------		Helpers 	-------------
	 */
    public fun hasHintText(): Boolean {
        // isGraphic is true only if some character is printable and not whitespace, so a hint of "
        // " counts as no hint. The same test is used for the anonymous quick-checkout hint and
        // both colors.
        return hintText != null && TextUtils.isGraphic(hintText)
    }

    public fun hasFee(): Boolean {
        return fee != null
    }

    public fun hasLayoutBlocks(): Boolean {
        // Decides emptiness through ListUtils on the raw list instead of checking it here.
        return !ListUtils.isLayoutBlockListEmpty(mLayoutBlocks)
    }

    public fun hasAdditionalStep(): Boolean {
        return has_additional_step
    }

    public fun hasChangeableFields(): Boolean {
        return BlockUtils.containsChangeableField(ListUtils.safe(mLayoutBlocks), true)
    }

    public fun hasHintTextForAnonymousQuickCheckout(): Boolean {
        return hintTextForAnonymousQuickCheckout != null && TextUtils.isGraphic(hintTextForAnonymousQuickCheckout)
    }

    public fun hasTintColor(): Boolean {
        return tint_color != null && TextUtils.isGraphic(tint_color)
    }

    public fun hasTextColor(): Boolean {
        return text_color != null && TextUtils.isGraphic(text_color)
    }

    /*
	 * 	-------------		Parcelable 		-------------
	 */
    override fun describeContents(): Int {
        // Zero states that the parcel holds no file descriptors.
        return 0
    }

    /**
     * Each write here is matched by a read at the same position in the Parcel constructor. Adding,
     * removing or reordering a field on one side only makes every later field read the wrong
     * bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(method)
        dest.writeString(provider)
        dest.writeString(name)
        dest.writeString(logoResourceIdentifier)
        dest.writeString(logoResourceIdentifierQuickcheckout)
        dest.writeString(logoUrl)
        // Booleans are stored as a single byte, 1 for true and 0 for false.
        dest.writeByte((if (isQuickCheckoutSupported) 1 else 0).toByte())
        dest.writeString(hintText)
        // writeParcelable also accepts a null fee and records it, so no presence byte is needed
        // here, unlike for the lists.
        dest.writeParcelable(fee, flags)
        // A presence byte comes first so that null and empty lists stay distinct after the round
        // trip: null writes only 0, while an empty list writes 1 followed by a list of size zero.
        if (mLayoutBlocks == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(mLayoutBlocks)
        }
        dest.writeByte((if (has_additional_step) 1 else 0).toByte())
        if (neededFeatures == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(neededFeatures)
        }
        dest.writeByte((if (isStored) 1 else 0).toByte())
        dest.writeByte((if (storable) 1 else 0).toByte())
        dest.writeByte((if (isStorableStandalone) 1 else 0).toByte())
        dest.writeByte((if (isCustomerDefault) 1 else 0).toByte())
        dest.writeByte((if (isSystemDefault) 1 else 0).toByte())
        dest.writeString(type)
        dest.writeByte((if (isDeleteable) 1 else 0).toByte())
        dest.writeByte((if (isDefaultSettable) 1 else 0).toByte())
        dest.writeString(hintTextForAnonymousQuickCheckout)
        dest.writeString(tint_color)
        dest.writeString(text_color)
        dest.writeParcelable(initParameters, flags)
        dest.writeByte((if (isSelectable) 1 else 0).toByte())
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    public constructor(`in`: Parcel) : this(`in`.readString() ?: "") {
        method = `in`.readString()
        provider = `in`.readString()
        name = `in`.readString()
        logoResourceIdentifier = `in`.readString()
        logoResourceIdentifierQuickcheckout = `in`.readString()
        logoUrl = `in`.readString()
        isQuickCheckoutSupported = `in`.readByte() != 0.toByte()
        hintText = `in`.readString()
        // The Fee class loader is given so that the nested Parcelable can be instantiated.
        fee = `in`.readParcelable(Fee::class.java.classLoader)
        // Only the value 1 means a list follows, and the writer only ever writes 0 or 1.
        if (`in`.readByte() == 1.toByte()) {
            val list = ArrayList<BaseLayoutBlock>()
            // The empty list is assigned first and then filled in place by readList, so
            // mLayoutBlocks ends up holding the read elements.
            mLayoutBlocks = list
            `in`.readList(list, BaseLayoutBlock::class.java.classLoader)
        } else {
            mLayoutBlocks = null
        }
        has_additional_step = `in`.readByte() != 0.toByte()
        if (`in`.readByte() == 1.toByte()) {
            val list = ArrayList<String>()
            neededFeatures = list
            // Each element is read back with the class loader of String.
            `in`.readList(list, String::class.java.classLoader)
        } else {
            neededFeatures = null
        }
        isStored = `in`.readByte() != 0.toByte()
        storable = `in`.readByte() != 0.toByte()
        isStorableStandalone = `in`.readByte() != 0.toByte()
        isCustomerDefault = `in`.readByte() != 0.toByte()
        isSystemDefault = `in`.readByte() != 0.toByte()
        type = `in`.readString()
        isDeleteable = `in`.readByte() != 0.toByte()
        isDefaultSettable = `in`.readByte() != 0.toByte()
        hintTextForAnonymousQuickCheckout = `in`.readString()
        tint_color = `in`.readString()
        text_color = `in`.readString()
        initParameters = `in`.readParcelable(InitParameters::class.java.classLoader)
        // The boolean bytes are decoded as "not zero", so any value other than 0 reads as true.
        isSelectable = `in`.readByte() != 0.toByte()
    }

    /**
     * Lists only some of the fields. For example, fee, logo URL, colors, init parameters and the
     * quick-checkout flags do not appear in the output.
     */
    override fun toString(): String {
        return ("Payment [id=" + id + ", method=" + method + ", provider=" + provider + ", name=" + name + ", logo_resource_identifier=" + logoResourceIdentifier
                + ", hint_text=" + hintText + ", layout_blocks=" + mLayoutBlocks + ", has_additional_step=" + has_additional_step + ", stored=" + isStored + ", storable=" + storable
                + ", storable_standalone=" + isStorableStandalone + ", customer_default=" + isCustomerDefault + ", system_default=" + isSystemDefault + ", type=" + type
                + "]")
    }

    public companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Payment> = object : Parcelable.Creator<Payment> {
            override fun createFromParcel(source: Parcel): Payment {
                return Payment(source)
            }

            // Returns an array of nulls with the requested length, as Parcel expects when it reads
            // typed arrays.
            override fun newArray(size: Int): Array<Payment?> {
                return arrayOfNulls<Payment>(size)
            }
        }

        public const val TYPE_CREDIT_CARD: String = "credit_card"
        public const val TYPE_VISA: String = "visa"
        public const val TYPE_MASTERCARD: String = "mastercard"
        public const val TYPE_AMEX: String = "amex"
        public const val TYPE_SEPA: String = "elv"
        public const val TYPE_PAYPAL: String = "paypal"
        public const val TYPE_UNKNOWN: String = "unknown"

        @JvmStatic
        public fun fromDto(dto: PaymentDto): Payment {
            val jsonString = DefaultJsonUtils.json.encodeToString(dto)
            // Gson sets fields by name. Because Payment has no no-arg constructor, a key missing
            // from the JSON leaves its field at the JVM default, so isSelectable may be false
            // there.
            // The layout blocks' fields are read from the DTO as every other response reads them
            // (their request block and content have other names than the JSON keys).
            return GsonUtils.getGson().fromJson(jsonString, Payment::class.java)
                .apply { mLayoutBlocks = dto.layoutBlocks?.map { BaseLayoutBlock.fromDto(it) } }
        }
    }
}
