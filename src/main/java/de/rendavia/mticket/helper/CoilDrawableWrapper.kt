package de.rendavia.mticket.helper

import android.content.Context
import android.graphics.drawable.Drawable
import coil.imageLoader
import coil.request.ImageRequest
import de.rendavia.mobility.core.ui.DisplayableImage
import javax.inject.Inject

/**
 * Loads images from the web with Coil.
 */
class CoilDrawableWrapper @Inject constructor(
    private val context: Context,
) {
    /** The image at the URL, or null when it can't be loaded. */
    suspend fun loadDrawable(url: String): Drawable? =
        context.imageLoader.execute(ImageRequest.Builder(context).data(url).build()).drawable

    /** The image at the URL as a displayable image; an image that can't be loaded shows nothing. */
    suspend fun loadImage(url: String): DisplayableImage = LoadedImage(loadDrawable(url))

    /**
     * An image that is already loaded.
     */
    class LoadedImage(private val drawable: Drawable?) : DisplayableImage {
        override fun getDrawable(context: Context): Drawable? = drawable
    }
}
