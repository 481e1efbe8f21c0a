package de.rendavia.mticket.cache

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.widget.ImageView

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Images from the web (e.g. payment logos) kept by their URL, so that a list shows an image it
 * has loaded once at once again.
 */
object UrlDrawableCache {

    private const val MAX_ENTRIES = 50

    private val drawables = LruCache<String, Drawable>(MAX_ENTRIES)

    private val pendingRequests = WeakHashMap<ImageView, Disposable>()

    /**
     * Shows the image at the URL in the view: from the cache, or else as soon as it is loaded. An
     * image that can't be loaded leaves the view as it is; a null view loads nothing.
     */
    @JvmStatic
    fun getDrawable(url: String, imageView: ImageView?) {
        val view = imageView ?: return
        pendingRequests.remove(view)?.dispose()
        val cached = drawables.get(url)
        if (cached != null) {
            view.setImageDrawable(cached)
            return
        }
        val viewRef = WeakReference(view)
        val request = ImageRequest.Builder(view.context)
            .data(url)
            .target(onSuccess = { drawable ->
                drawables.put(url, drawable)
                viewRef.get()?.setImageDrawable(drawable)
            })
            .build()
        pendingRequests[view] = Coil.imageLoader(view.context).enqueue(request)
    }
}
