/*
 * Builds an EosUiTheme from the Android theme of a Context, so Compose content takes its colors
 * from theme attributes. EosUiCompatTheme reads the ComposeEosUiTheme attributes once per theme
 * key through getEosUiThemeData, which turns them into an EosUiThemeData. The theme key comes from
 * the non-public Resources.Theme.getKey, looked up by reflection. The lookup result is kept in two
 * file-level variables, so it is tried at most once. Colors the theme leaves unset come out as
 * Color.Unspecified, while background and onBackground come from fixed light or dark tokens chosen
 * by the isLightTheme flag.
 */
package de.rendavia.ui.compose.theme

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.res.getColorOrThrow
import de.rendavia.ui.compose.R
import java.lang.reflect.Method

/**
 * Reading styled attributes happens only when the theme key changes between compositions. Every
 * recomposition still passes the remembered colors to EosUiTheme, along with a freshly constructed
 * EosUiTypography.
 */
@Composable
public fun EosUiCompatTheme(
    context: Context = LocalContext.current,
    content: @Composable () -> Unit
) {
    // When getKey gives null, the Theme object itself is the remember key. The cached data is then
    // reused only while remember sees a key equal to the previous one. So a context with a
    // different Theme instance triggers a new read.
    val themeKey: Any = context.theme.getKey() ?: context.theme

    // Fetch the theme data from typed arrays derived from the theme what can be expensive in some scenarios
    // Remember the calculated values so they are only fetched when needed (theme changes)
    val themeData = remember(themeKey) { getEosUiThemeData(context) }

    val typography = EosUiTypography()

    // The wrapper runs inside EosUiTheme's content. It sets LocalContentColor to whatever
    // MaterialTheme.colorScheme.onBackground is current there, so text and icons in content
    // default to that color.
    EosUiTheme(
        colors = themeData.colors,
        isLightTheme = themeData.isLightTheme,
        typography = typography,
        content = {
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onBackground,
                content = content
            )
        },
    )
}

// Private extension function to obtain the key of a theme
private fun Resources.Theme.getKey(): Any? {
    // The lookup runs once. The flag is set whether or not the method was found, so a missing
    // method is never searched for again, and every later call goes straight to the null return
    // below.
    if (!sThemeGetKeyMethodFetched) {
        try {
            // getDeclaredMethod also finds non-public methods, and isAccessible = true lets invoke
            // call this one despite its visibility.
            val getKey = Resources.Theme::class.java.getDeclaredMethod("getKey")
            getKey.isAccessible = true
            sThemeGetKeyMethod = getKey
        } catch (e: ReflectiveOperationException) {
            // Skip this, Can't be used on this API version
        }
        sThemeGetKeyMethodFetched = true
    }
    val getKeyMethod = sThemeGetKeyMethod
    // A null result makes EosUiCompatTheme fall back to using the Theme instance as its key.
    if (getKeyMethod == null) { // getKey not found or inaccessible
        return null
    }
    var key: Any? = null
    // If invoke throws a ReflectiveOperationException, such as IllegalAccessException or
    // InvocationTargetException, key stays null and the caller falls back the same way as when the
    // method is missing.
    try {
        key = getKeyMethod.invoke(this)
    } catch (e: ReflectiveOperationException) { // Theme.getKey is inaccessible
    }
    return key
}

/**
 * Holds the reflected getKey method. It stays null both before the first lookup and after a failed
 * one. The annotation silences the lint warning about reaching a private platform API.
 */
@SuppressLint("SoonBlockedPrivateApi")
private var sThemeGetKeyMethod: Method? = null
/**
 * This flag tells "not tried yet" apart from "tried and failed", because sThemeGetKeyMethod is
 * null in both cases.
 */
private var sThemeGetKeyMethodFetched = false

/**
 * Get a color value from a TypedArray. If the array does not have a value, return the given fallback color.
 */
private fun TypedArray.parseColor(index: Int, fallbackColor: Color = Color.Unspecified): Color =
    if (hasValue(index)) Color(getColorOrThrow(index)) else fallbackColor

/**
 * Reads every attribute of the ComposeEosUiTheme styleable from the context's current theme
 * through a single TypedArray.
 */
private fun getEosUiThemeData(context: Context): EosUiThemeData {
    val typedArray = context.obtainStyledAttributes(R.styleable.ComposeEosUiTheme)
    // A theme that does not define isLightTheme is treated as light, so background and
    // onBackground then come from EosUiColorLightTokens.
    val isLightTheme = typedArray.getBoolean(R.styleable.ComposeEosUiTheme_isLightTheme, true)
    // Each parseColor call here has no fallback. An attribute the theme does not set therefore
    // becomes Color.Unspecified, for example a theme without eosUiColorFavorites yields favorites
    // = Color.Unspecified. getColorOrThrow throws when an attribute has a value that is not a
    // color.
    val colors = EosUiColorScheme(
        primary = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorPrimary),
        primaryVariant = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorPrimaryVariant),
        primary400 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorPrimary400),
        primary200 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorPrimary200),
        primary100 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorPrimary100),
        onPrimary = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnPrimary),
        secondary = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorSecondary),
        onSecondary = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnSecondary),
        grey100 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorGrey100),
        grey200 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorGrey200),
        grey300 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorGrey300),
        grey400 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorGrey400),
        grey500 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorGrey500),
        grey600 = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorGrey600),
        background = if (isLightTheme) EosUiColorLightTokens.Background else EosUiColorDarkTokens.Background,
        onBackground = if (isLightTheme) EosUiColorLightTokens.OnBackground else EosUiColorDarkTokens.OnBackground,
        fontPrimary = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorFontPrimary),
        fontSecondary = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorFontSecondary),
        success = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorSuccess),
        successContainer = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorSuccessContainer),
        onSuccessContainer = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnSuccessContainer),
        successStackTop = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorSuccessStackTop),
        successStackBottom = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorSuccessStackBottom),
        warning = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorWarning),
        warningContainer = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorWarningContainer),
        onWarningContainer = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnWarningContainer),
        warningStackTop = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorWarningStackTop),
        warningStackBottom = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorWarningStackBottom),
        error = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorError),
        errorContainer = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorErrorContainer),
        onErrorContainer = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnErrorContainer),
        favorites = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorFavorites),
        transportICE = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportICE),
        onTransportICE = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportICE),
        transportRE = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportRE),
        onTransportRE = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportRE),
        transportTrain = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportTrain),
        onTransportTrain = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportTrain),
        transportSubway = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportSubway),
        onTransportSubway = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportSubway),
        transportTram = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportTram),
        onTransportTram = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportTram),
        transportBus = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportBus),
        onTransportBus = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportBus),
        transportTaxi = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportTaxi),
        onTransportTaxi = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportTaxi),
        transportFerry = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportFerry),
        onTransportFerry = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportFerry),
        transportBike = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorTransportBike),
        onTransportBike = typedArray.parseColor(R.styleable.ComposeEosUiTheme_eosUiColorOnTransportBike)
    )
    val eosUiThemeData = EosUiThemeData(colors, isLightTheme)
    // The EosUiThemeData is built before recycle because the TypedArray must not be read after it
    // is returned to the pool.
    typedArray.recycle()

    return eosUiThemeData
}
