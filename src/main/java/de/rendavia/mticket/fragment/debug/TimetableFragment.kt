/*
 * A debug screen that collects product fields, a validity begin and up to three locations, builds
 * a full or a simple product description from them, and passes it to RenteroLibrary to check
 * whether it is purchasable or to show it. onCreateView binds the fields, and every button click
 * goes through onClick to the date-time pickers, the location dialog or the two library actions.
 * The pickers store the chosen Calendar and the location dialog stores entries in a map keyed by
 * button id. Both are read only when a product is built. A non-empty product name selects the full
 * product and otherwise a non-empty identifier selects the simple one.
 */
package de.rendavia.mticket.fragment.debug

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import de.rendavia.mticket.RenteroLibrary
import de.rendavia.mticket.productdata.SimpleProductData
import de.rentero.mobile.android.R
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The fragment is its own click listener for all six buttons, and onClick tells them apart by view
 * id.
 */
class TimetableFragment : Fragment(), View.OnClickListener {

    private lateinit var mProductOwner: EditText
    private lateinit var mProductName: EditText
    private lateinit var mTariffLevel: EditText
    private lateinit var mComfortLevel: EditText
    private lateinit var mCustomerType: EditText
    private lateinit var mIdentifier: EditText
    private var mValidityBegin: TextView? = null
    /**
     * Stays null until both pickers are confirmed, and while null no validity begin is put on a
     * built product.
     */
    private var mCalendar: Calendar? = null
    /**
     * Used only for the on-screen label; Locale.US keeps the digits in ASCII whatever the device
     * locale.
     */
    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    /**
     * Keys are the view ids of the start, via and destination buttons, so there are at most three
     * entries.
     */
    private val mLocations = HashMap<Int, Location>(3)
    private lateinit var mZones: EditText
    private lateinit var mQuantity: EditText
    private lateinit var mPrice: EditText
    private lateinit var mCurrency: EditText

    companion object {
        val TAG: String = "TimetableFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view: ViewGroup = inflater.inflate(R.layout.eos_ms_fragment_timetable, container, false) as ViewGroup

        view.findViewById<View>(R.id.eos_ms_purchasableProduct).setOnClickListener(this)
        view.findViewById<View>(R.id.eos_ms_showProduct).setOnClickListener(this)
        mValidityBegin = view.findViewById(R.id.prod_validitybegin)
        view.findViewById<View>(R.id.eos_ms_datepicker).setOnClickListener(this)
        mProductOwner = view.findViewById(R.id.prod_prodowner)
        mProductName = view.findViewById(R.id.prod_productname)
        mTariffLevel = view.findViewById(R.id.prod_tariflevel)
        mComfortLevel = view.findViewById(R.id.prod_comfortlevel)
        mCustomerType = view.findViewById(R.id.prod_customerType)
        mIdentifier = view.findViewById(R.id.prod_identifier)
        view.findViewById<View>(R.id.eos_ms_startLocation).setOnClickListener(this)
        view.findViewById<View>(R.id.eos_ms_viaLocation).setOnClickListener(this)
        view.findViewById<View>(R.id.eos_ms_destinationLocation).setOnClickListener(this)
        mZones = view.findViewById(R.id.prod_zones)
        mQuantity = view.findViewById(R.id.prod_quantity)
        mPrice = view.findViewById(R.id.prod_price)
        mCurrency = view.findViewById(R.id.prod_currency)

        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.eos_ms_purchasableProduct -> purchasableProduct()
            R.id.eos_ms_showProduct -> showProduct()
            R.id.eos_ms_datepicker -> showDateTimePickerDialog()
            R.id.eos_ms_startLocation, R.id.eos_ms_viaLocation, R.id.eos_ms_destinationLocation -> showLocationDialog(
                v
            )
        }
    }

    /**
     * The date picker's confirm opens the time picker, and only that confirm calls updateDateTime,
     * so cancelling either picker leaves mCalendar unchanged. Each call starts from a fresh local
     * Calendar.
     */
    private fun showDateTimePickerDialog() {
        val calendar = Calendar.getInstance()
        val datePicker: MaterialDatePicker<Long> =
            MaterialDatePicker.Builder.datePicker()
                .setTitleText("Select date of validity begin")
                .build()
        val timePicker: MaterialTimePicker =
            MaterialTimePicker.Builder()
                .setTitleText("Select time of validity begin")
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setInputMode(MaterialTimePicker.INPUT_MODE_KEYBOARD)
                .build()

        // The date picker reports the chosen day as UTC midnight in millis. Reading year, month
        // and day in a UTC calendar keeps that day. Reading in a zone west of UTC would give the
        // day before, because UTC midnight there falls on the previous evening.
        datePicker.addOnPositiveButtonClickListener { selection: Long? ->
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            utc.setTimeInMillis(selection!!)
            // Hour, minute and second are zeroed here, and the time picker then overwrites hour
            // and minute.
            calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            timePicker.show(childFragmentManager, "TIME_PICKER")
        }

        timePicker.addOnPositiveButtonClickListener {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour())
            calendar.set(Calendar.MINUTE, timePicker.getMinute())
            updateDateTime(calendar)
        }

        datePicker.show(childFragmentManager, "DATE_PICKER")
    }

    /**
     * The same Calendar object is kept, and the label shows it as year-month-day hour:minute in
     * 24-hour form.
     */
    private fun updateDateTime(cal: Calendar?) {
        mCalendar = cal
        if (mValidityBegin != null) {
            mValidityBegin!!.text = mDateFormat.format(cal?.timeInMillis)
        }
    }

    private fun showLocationDialog(view: View) {
        val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
        alert.setTitle("Location")

        val inflater = LayoutInflater.from(activity)
        val dialogView: ViewGroup =
            inflater.inflate(R.layout.eos_ms_dialog_location, null) as ViewGroup
        val locationType = dialogView.findViewById<EditText>(R.id.location_type)
        val locationId = dialogView.findViewById<EditText>(R.id.location_id)
        val locationName = dialogView.findViewById<EditText>(R.id.location_name)
        val locationRegion = dialogView.findViewById<EditText>(R.id.location_region)
        // When the button already has an entry, the dialog starts with its stored values.
        if (mLocations.containsKey(view.id)) {
            val location = mLocations[view.id]!!
            locationType.setText(location.getTMSType().toString())
            locationId.setText(location.getTMSIdentifier())
            locationName.setText(location.getTMSName())
            locationRegion.setText(location.getTMSRegion())
        }
        alert.setView(dialogView)

        alert.setPositiveButton(
            "Add",
            DialogInterface.OnClickListener { dialog: DialogInterface, whichButton: Int ->
                val location = Location()
                location.setTMSIdentifier(locationId.getText().toString())
                location.setTMSName(locationName.getText().toString())
                location.setTMSRegion(locationRegion.getText().toString())
                // Replaces any earlier entry for the same button.
                mLocations.put(view.id, location)

                // The button label then reads "name, region".
                if (view is TextView) {
                    view.setText(location.getTMSName() + ", " + location.getTMSRegion())
                }

                dialog.dismiss()
            })
        alert.setNegativeButton(
            "Remove",
            DialogInterface.OnClickListener { dialog: DialogInterface, whichButton: Int ->
                mLocations.remove(view.id)
                if (view is TextView) {
                    view.setText("Add")
                }
            })
        alert.create().show()
    }

    /**
     * Builds the product from the single identifier field plus the optional parts shared with
     * getProductData: validity begin, locations, zones, quantity, price and currency.
     */
    private fun getSimpleProductData(): SimpleProductData {
        val productData = SimpleProductData()
        productData.setTMSIdentifier(mIdentifier.getText().toString())
        if (mCalendar != null) {
            productData.setTMSValidityBegin(mCalendar!!.getTimeInMillis())
        }

        if (mLocations.containsKey(R.id.eos_ms_startLocation)) {
            productData.setTMSStartLocation(mLocations[R.id.eos_ms_startLocation])
        }
        if (mLocations.containsKey(R.id.eos_ms_viaLocation)) {
            // The via location is sent as a one-element list.
            val via = mLocations[R.id.eos_ms_viaLocation]
            if (via != null) {
                productData.setTMSViaLocations(listOf(via))
            }
        }
        if (mLocations.containsKey(R.id.eos_ms_destinationLocation)) {
            productData.setTMSDestinationLocation(mLocations[R.id.eos_ms_destinationLocation])
        }

        val zones = mZones.text.toString()
        // isGraphic is false for empty or all-whitespace text, so no zone list is set. For "A,
        // B,," the split gives "A", " B", "", "". dropLastWhile removes the trailing empties and
        // trim leaves "A" and "B". Empty entries in the middle, as in "A,,B", are kept.
        if (TextUtils.isGraphic(zones)) {
            val list: MutableList<String> = ArrayList()
            for (zone in zones.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                list.add(zone.trim { it <= ' ' })
            }
            productData.setTMSTariffZoneIdentifiers(list)
        }

        // Quantity and price stay unset when their text is empty or not numeric.
        val quantity = mQuantity.text.toString().toIntOrNull()
        if (quantity != null) productData.setTMSQuantity(quantity)
        val price = mPrice.text.toString().toBigDecimalOrNull()
        if (price != null) productData.setTMSPrice(price)
        // The currency is always set, even when the field is empty.
        productData.setTMSCurrency(mCurrency.text.toString())

        return productData
    }

    /**
     * Identical to getSimpleProductData except that it sets the owner, product, tariff, comfort
     * and customer-type identifiers instead of the single identifier. A change to the shared parts
     * needs making in both methods.
     */
    private fun getProductData(): ProductData {
        val productData = ProductData()
        productData.setTMSProductOwnerIdentifier(mProductOwner.text.toString())
        productData.setTMSProductIdentifier(mProductName.text.toString())
        productData.setTMSTariffLevelIdentifier(mTariffLevel.text.toString())
        productData.setTMSComfortLevelIdentifier(mComfortLevel.text.toString())
        productData.setTMSCustomerTypeIdentifier(mCustomerType.text.toString())
        if (mCalendar != null) {
            productData.setTMSValidityBegin(mCalendar!!.getTimeInMillis())
        }
        if (mLocations.containsKey(R.id.eos_ms_startLocation)) {
            productData.setTMSStartLocation(mLocations[R.id.eos_ms_startLocation])
        }
        if (mLocations.containsKey(R.id.eos_ms_viaLocation)) {
            val via = mLocations[R.id.eos_ms_viaLocation]
            if (via != null) {
                productData.setTMSViaLocations(listOf(via))
            }
        }
        if (mLocations.containsKey(R.id.eos_ms_destinationLocation)) {
            productData.setTMSDestinationLocation(mLocations[R.id.eos_ms_destinationLocation])
        }

        val zones = mZones.text.toString()
        // Same zone parsing as in getSimpleProductData.
        if (TextUtils.isGraphic(zones)) {
            val list: MutableList<String> = ArrayList()
            for (zone in zones.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                list.add(zone.trim { it <= ' ' })
            }
            productData.setTMSTariffZoneIdentifiers(list)
        }

        // Quantity and price stay unset when their text is empty or not numeric.
        val quantity = mQuantity.text.toString().toIntOrNull()
        if (quantity != null) productData.setTMSQuantity(quantity)
        val price = mPrice.text.toString().toBigDecimalOrNull()
        if (price != null) productData.setTMSPrice(price)
        productData.setTMSCurrency(mCurrency.text.toString())

        return productData
    }

    /**
     * A non-empty product name wins over the identifier. The callback shows a toast saying whether
     * the product was found, and the message names which variant was checked.
     */
    private fun purchasableProduct() {
        if (mProductName.getText().length > 0) {
            RenteroLibrary.isProductPurchasable(
                getProductData(), requireContext()
            ) { found -> Toast.makeText(activity, "The product was " + (if (found) "found" else "NOT found"), Toast.LENGTH_SHORT).show() }
        } else if (mIdentifier.getText().length > 0) {
            RenteroLibrary.isProductPurchasable(
                getSimpleProductData(), requireContext()
            ) { found -> Toast.makeText(activity, "The simple product was " + (if (found) "found" else "NOT found"), Toast.LENGTH_SHORT).show() }
        } else {
            Toast.makeText(activity, "ProductName or Identifier not set", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same choice of variant as purchasableProduct. The product is handed to the library with the
     * hosting activity.
     */
    private fun showProduct() {
        if (mProductName.getText().length > 0) {
            RenteroLibrary.showProduct(
                requireActivity(), getProductData(), false
            )
        } else if (mIdentifier.getText().length > 0) {
            RenteroLibrary.showProduct(
                requireActivity(), getSimpleProductData(), false
            )
        } else {
            Toast.makeText(activity, "ProductName or Identifier not set", Toast.LENGTH_SHORT).show()
        }
    }
}
