/*
 * A row widget for a station search result that shows either an animated loading placeholder or a
 * filled-in station entry, both inflated from one layout. The `isLoading` flag decides which of
 * the two is visible and starts or stops the placeholder animations. Each text or signet property
 * pushes its value into the child views as soon as it is set. `highlightText` colours the headline
 * characters that match the search letters in order. `signets` and `signetDrawables` both rebuild
 * the same icon container, so whichever is set last decides what is shown.
 */
package eos.uptrade.ui_components

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import eos.uptrade.ui_components.utility.EosUiViewUtilities
import eos.uptrade.ui_components.utility.dimensionFromAttribute
import eos.uptrade.ui_components.utility.getFraction

class EosUiStationSearchResult  @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.eosUiStationSearchResultStyle
) : FrameLayout(context, attrs, defStyleAttr) {

    private val loadingView: ConstraintLayout
    private val loadingHeadline: View
    private val loadingSignets: View
    private val loadingDistance: View

    private val stationView : ConstraintLayout
    private val headlineTv: TextView
    private val subtitleTv: TextView
    private val signetContainer: LinearLayout
    private val badge: EosUiBadge

    /**
     * The initial `true` does not run the setter; `init` assigns the XML value so that the
     * placeholder visibility and animations get applied.
     */
    var isLoading = true
        set(value) {
            field = value
            setLoadingState(value)
        }

    var headlineText: CharSequence? = ""
        set(value) {
            // Writes plain text and so drops any earlier highlighting, which means `highlightText`
            // has to be set after this to keep its colours.
            field = value.apply { headlineTv.text = this }
        }

    var subtitleText: CharSequence? = ""
        set(value) {
            field = value.apply {
                subtitleTv.text = value
                // Only null or empty text hides the subtitle; whitespace-only text stays visible.
                subtitleTv.visibility = if (value.isNullOrEmpty()) GONE else VISIBLE
            }
        }
    var highlightText: CharSequence? = ""
        set(value) {
            field = value.apply {
                // Null is treated as an empty search, which shows the headline without colouring.
                highlightStationChars(value ?: "")
            }
        }
    var distanceText: CharSequence? = ""
        set(value) {
            field = value.apply {
                setBadgeText(value)
            }
        }

    /**
     * Takes the `EosUiSignets` codes; any other value is passed on as a drawable resource id.
     */
    var signets : List <Int> = listOf()
        set(value) {
            field = value
            updateSignets(value)
        }

    /**
     * Another way to fill the signet container, using ready-made drawables in list order.
     */
    var signetDrawables : List<Drawable> = mutableListOf()
        set(value) {
            field = value
            updateSignetDrawables(value)
        }


    init {
        val attrsArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.EosUiStationSearchResult,
            defStyleAttr,
            //Set default style here if not set in styleable.xml
            0
        )

        // Views must be looked up before the property assignments below, because their setters
        // write to these views; `finally` recycles the typed array even if inflation or a lookup
        // throws.
        try {
            View.inflate(context, R.layout.eos_ui_station_search_result, this)
            loadingView = findViewById(R.id.eos_ui_station_result_loading)
            loadingHeadline = findViewById(R.id.eos_ui_station_result_loading_headline)
            loadingSignets = findViewById(R.id.eos_ui_station_result_loading_signets)
            loadingDistance = findViewById(R.id.eos_ui_station_result_loading_distance)

            stationView = findViewById(R.id.eos_ui_station_result)
            headlineTv = findViewById(R.id.eos_ui_station_result_headline)
            subtitleTv = findViewById(R.id.eos_ui_station_result_subtitle)
            signetContainer = findViewById(R.id.eos_ui_station_result_signet_container)
            badge = findViewById(R.id.eos_ui_station_result_badge)


            headlineText = attrsArray.getString(R.styleable.EosUiStationSearchResult_eosUiStationHeadline)
            subtitleText = attrsArray.getString(R.styleable.EosUiStationSearchResult_eosUiStationSubtitle)
            distanceText = attrsArray.getString(R.styleable.EosUiStationSearchResult_eosUiBadgeText)
            // Defaults to `true`, so the loading placeholder shows and animates unless the XML
            // turns it off.
            isLoading = attrsArray.getBoolean(R.styleable.EosUiStationSearchResult_eosUiIsLoading, true)
            // Runs the setter, which empties and hides the signet container.
            signets = listOf()
        } finally {
            attrsArray.recycle()
        }
    }

    /**
     * Greedy, case-insensitive subsequence match: each headline character that equals the next
     * unmatched search character gets coloured and moves the index on. For example, search "h bf"
     * becomes "hbf"; in "Hauptbahnhof" the letters H, b and f are coloured. Search characters that
     * never match are ignored.
     */
    private fun highlightStationChars(input : CharSequence) {
        var loopCharacterStringIndex = 0
        //Susweg -> S -> u -> s
        val searchString = input.replace(Regex("\\s"), "")

        // An empty or blank headline, or a search made only of whitespace, falls back to the plain
        // headline text.
        if (headlineText == null || headlineText.isNullOrBlank() || searchString.isBlank()) {
            headlineTv.text = headlineText
        }else {
            val ssb = SpannableStringBuilder()
            val highlightColor = EosUiViewUtilities.getColorFromAttr(context, R.attr.eosUiColorPrimary)
            headlineText!!.forEach {
                //Use loopCharacterStringIndex as string index to compare characters
                if (searchString.length > loopCharacterStringIndex &&
                    it.equals(searchString.drop(loopCharacterStringIndex)[0], true)) {
                    loopCharacterStringIndex++
                    val span = ForegroundColorSpan(highlightColor)
                    val cursorPosition = ssb.length
                    ssb.append(it)
                    // Colours only the single character just appended, starting at its own offset.
                    ssb.setSpan(span, cursorPosition, ssb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }else {
                    ssb.append(it)
                }
            }
            headlineTv.text = ssb
        }
    }

    private fun setBadgeText(distance: CharSequence?) {
        // Null or blank distance hides the badge and leaves its old text unchanged.
        badge.visibility = if (distance.isNullOrBlank()) GONE else VISIBLE
        if (!distance.isNullOrBlank()) {
            badge.text = distance
        }
    }

    private fun updateSignets(signets: List<Int>) {
        signetContainer.apply {
            removeAllViews()
            // Emptied first so that repeated calls do not stack icons.
            visibility = if(signets.isEmpty()) GONE else VISIBLE
        }

        signets.forEach { signet ->
            val drawableId = when (signet) {
                BUS -> R.drawable.eos_ui_ic_signet_bus
                TRAM -> R.drawable.eos_ui_ic_signet_tram
                U_BAHN -> R.drawable.eos_ui_ic_signet_ubahn
                S_BAHN -> R.drawable.eos_ui_ic_signet_sbahn
                RE -> R.drawable.eos_ui_ic_signet_re
                ICE -> R.drawable.eos_ui_ic_signet_ice
                else -> signet
            }

            // Each icon takes its look from the signet style attribute, with an end margin read
            // from a theme dimension.
            val imageView = ImageView(context, null, R.attr.eosUiStationSearchResultSignetStyle)
               imageView.layoutParams = ViewGroup.MarginLayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT
            ).apply {
                setMargins(
                    0,
                    0,
                    dimensionFromAttribute(context, R.attr.eosUiDimStationSearchResultSignetMarginEnd).toInt(),
                    0
                )
            }
            // The drawable is set as the view's background, not its image, so the icon's size
            // comes from that drawable.
            imageView.background = ContextCompat.getDrawable(context, drawableId)
            signetContainer.addView(imageView)
        }
    }

    private fun updateSignetDrawables(signets: List<Drawable>) {
        signetContainer.apply {
            removeAllViews()
            visibility = if(signets.isEmpty()) GONE else VISIBLE
        }

        // The container was already cleared and hidden above when the list is empty.
        if (signets.isNotEmpty()) {
            for (signet in signets) {
                val imageView = ImageView(context, null, R.attr.eosUiStationSearchResultSignetStyle)
                imageView.layoutParams = ViewGroup.MarginLayoutParams(
                    WRAP_CONTENT,
                    WRAP_CONTENT
                ).apply {
                    setMargins(
                        0,
                        0,
                        dimensionFromAttribute(context, R.attr.eosUiDimStationSearchResultSignetMarginEnd).toInt(),
                        0
                    )
                }
                imageView.background = signet
                signetContainer.addView(imageView)
            }
        }
    }

    /**
     * Exactly one of the placeholder and the station view is visible at any time.
     */
    private fun setLoadingState(isLoading: Boolean) {
        loadingView.visibility = if (isLoading) VISIBLE else GONE
        stationView.visibility = if (isLoading) GONE else VISIBLE

        if (isLoading) {
            startAnimation(loadingHeadline)
            startAnimation(loadingSignets)
            startAnimation(loadingDistance)
        }else {
            stopAnimation(loadingHeadline)
            stopAnimation(loadingSignets)
            stopAnimation(loadingDistance)
        }

    }

    /**
     * The cast requires every loading view's background to be an `AnimationDrawable`; any other
     * background throws a `ClassCastException` here or in `stopAnimation`.
     */
    private fun startAnimation(view: View) {
        val animationDrawable : AnimationDrawable = view.background as AnimationDrawable
        animationDrawable.apply {
            // Frame cross-fade times in milliseconds: 2 s fading in and 4 s fading out.
            setEnterFadeDuration(2000)
            setExitFadeDuration(4000)
            start()
        }
    }
    private fun stopAnimation(view: View) {
        val animationDrawable : AnimationDrawable = view.background as AnimationDrawable
        animationDrawable.stop()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Dims the whole row through the alpha fractions from resources, on top of the standard
        // enabled state.
        alpha = getFraction(
            context,
            if (enabled) R.fraction.eos_ui_alpha_enabled else R.fraction.eos_ui_alpha_disabled
        )
    }
    /**
     * Codes accepted by `signets`, each mapped to its bundled transport icon in `updateSignets`.
     */
    companion object EosUiSignets {
        const val BUS = 0
        const val TRAM = 1
        const val U_BAHN = 2
        const val S_BAHN = 3
        const val RE = 4
        const val ICE = 5
    }

}
