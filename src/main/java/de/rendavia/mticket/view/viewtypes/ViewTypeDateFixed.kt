/*
 * Fixed-date field backed by a ValidationDateSlider whose semesters are reloaded whenever the
 * semester type changes. Type ids go into a one-slot shared flow; the collector started in
 * createSlider loads matching semesters on the default dispatcher, applies them on main, then
 * enables the view according to slider.isChangeable. When the slider is not changeable, value
 * setting and the dialog are suppressed and the view stays disabled.
 */
package de.rendavia.mticket.view.viewtypes

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject

import de.rendavia.mticket.buyticket.semester.SemesterRepository
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.model.manifest.SemesterInferfaces
import de.rendavia.mticket.model.price.ValidationError
import de.rendavia.mticket.utils.CoDispatchers
import de.rendavia.mticket.view.LayoutFieldManager
import de.rendavia.mticket.view.dateslider.ValidationDateSlider
import de.rentero.mobile.android.R

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach

class ViewTypeDateFixed(view: LayoutFieldManager) : ViewTypeDate(view), SemesterInferfaces.SemesterTypeChangedListener {

    @Inject
    lateinit var semesterRepository: SemesterRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    private val INTERVAL_SOFORT = "Sofort"

    // TAGS
    private val TAG = "ViewTypeDateFixed"
    /**
     * One replay slot with DROP_OLDEST means tryEmit always succeeds and only the newest type
     * waits for the collector; mapLatest then cancels a load still running for an older type.
     */
    private val semesterType = MutableSharedFlow<Int>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var coroutineScope: CoroutineScope
    private var sliderInitialized: Boolean = false

    init {
        // Injection has to run before the scope is built, because coDispatchers is lateinit and
        // reading it earlier would throw.
        MainComponentLocator.getMainComponent(context).inject(this)
        coroutineScope = CoroutineScope(coDispatchers.io)
    }

    override fun onDestroy() {
        // Cancelling stops the semester collector, which would otherwise keep updating the slider
        // after the view is destroyed.
        coroutineScope.cancel()
        super.onDestroy()
    }

    override fun createDialog(): AlertDialog? {
        return if (slider.isChangeable) {
            super.createDialog()
        } else {
            setViewEnabled(false)
            null
        }
    }

    override fun createSlider(): ValidationDateSlider {
        val slider = ValidationDateSlider.newUninitedSlider(context, model.content, isChangable)
        // Seeding the flow with the slider's own type before collecting makes the first semester
        // load start as soon as the collector runs.
        semesterType.tryEmit(slider.semesterType)
        slider.setOnDateSetListener(this)
        semesterType
            .mapLatest { semesterType ->
                Pair(semesterType, semesterRepository.getSemestersWithType(semesterType))
            }
            .flowOn(coDispatchers.default)
            .onEach { (type, semesters) ->
                // apply the semesters loaded for the current semester type to the slider
                LogCat.d(TAG, "Semesters of type $type loaded")
                slider.setSemesters(semesters)
                sliderInitialized = true
                setViewEnabled(slider.isChangeable)
            }
            .launchIn(coroutineScope + coDispatchers.main)

        return slider
    }

    private var didSetValue = false
    override fun setValue(value: String?) {
        // A non-changeable slider ignores incoming values and only keeps the view disabled.
        if (slider.isChangeable) {
            didSetValue = true
            super.setValue(value)
            if (hasValue()) {
                setSelectedTimeInternal(value)
            }
        } else {
            setViewEnabled(false)
        }
    }


    override fun setValueInstant(instant: Instant) {
        didSetValue = true
        super.setValueInstant(instant)
    }

    /**
     * set default value from content.json
     * and update selectedTime
     */
    override fun getDefaultValueFromContent(): String? {
        val defaultValueFromContent = super.getDefaultValueFromContent()
        defaultValueFromContent?.let {
            setSelectedTimeInternal(it)
        }
        return defaultValueFromContent
    }

    override fun getDefaultValue(): String? {
        val slider = slider
        val initialInstant = slider.initialInstant
        var value: String? = null
        if (initialInstant != null) {
            setValueInstant(initialInstant)
            // The pattern is formatted with the default time zone and locale, so the resulting
            // string depends on device settings.
            value = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date.from(initialInstant))
        } else {
            // Without an initial instant there is no default; null is returned and a validation
            // error is set.
            setError(ValidationError(context.getString(R.string.eos_ms_validation_date_invalid)))
        }
        setViewEnabled(slider.isChangeable)
        return value
    }


    override fun putJsonValue(json: JsonObject, ignoreLocalErrors: Boolean, forFavourites: Boolean) {
        //TODO check what update value, and update selectedTime
        if (INTERVAL_SOFORT != slider.interval) {
            // For the "Sofort" interval nothing is written to the JSON. Otherwise a missing
            // selection falls back to the slider's initial instant, but only when the slider has
            // choices.
            if (selectedTime == null && slider.choices != 0) {
                selectedTime = slider.initialInstant
            }
            super.putJsonValue(json, ignoreLocalErrors, forFavourites)
        }
    }

    override fun setViewDisabledTemporary(disabled: Boolean) {
        // The disabled flag is ignored; the enabled state always follows slider.isChangeable.
        setViewEnabled(slider.isChangeable)
    }

    override fun onSemesterTypeChanged(semesterTypeId: Int) {
        // Each new type id restarts the semester load started in createSlider.
        this.semesterType.tryEmit(semesterTypeId)
    }
}
