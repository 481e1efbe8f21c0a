package de.rendavia.mticket.services.resources

import android.content.Context
import android.graphics.drawable.Drawable
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.internal.RenteroLibraryInternal
import de.rendavia.mticket.utils.CoDispatchers
import java.io.File
import java.io.FileInputStream
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens downloaded resources by their identifier.
 */
class ResourceRepositoryWrapper(private val context: Context) {

    @Inject
    lateinit var resourceRepository: ResourceRepository

    @Inject
    lateinit var coDispatchers: CoDispatchers

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }

    @Inject
    constructor(context: Context, resourceRepository: ResourceRepository, coDispatchers: CoDispatchers) : this(context) {
        this.resourceRepository = resourceRepository
        this.coDispatchers = coDispatchers
    }

    private suspend fun fileOf(identifier: String): File? = withContext(coDispatchers.io) {
        resourceRepository.getByIdentifier(identifier)
            ?.let { File(FileUtils.getPathForHash(FileUtils.getResourceRoot(context), it.hash)) }
            ?.takeIf { it.isFile }
    }

    /** The resource as a drawable, or null when it is not downloaded. */
    suspend fun getDrawableByIdentifier(identifier: String): Drawable? =
        fileOf(identifier)?.let { file -> withContext(coDispatchers.io) { Drawable.createFromPath(file.path) } }

    /**
     * Hands an open stream of the resource (null when it is not downloaded) to the listener on
     * the main thread; the listener closes it.
     */
    fun openResourceByKey(key: String, listener: RenteroLibraryInternal.ResourceOpenListener) {
        CoroutineScope(coDispatchers.io).launch {
            val stream = fileOf(key)?.let { FileInputStream(it) }
            withContext(coDispatchers.main) { listener.onOpen(key, stream) }
        }
    }
}
