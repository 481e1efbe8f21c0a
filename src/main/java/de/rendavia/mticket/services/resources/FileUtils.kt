package de.rendavia.mticket.services.resources

import android.content.Context
import de.rendavia.mticket.crypto.HashAlgorithms
import java.io.File

/**
 * Where the downloaded resources live: one file per content hash under the app's files.
 */
object FileUtils {

    private const val RESOURCE_DIR = "mobileshop_resources"
    private const val TICKET_TEMPLATE_COLOR_FILE = "ticket_template_colors"

    @JvmStatic
    fun getResourceRoot(context: Context): String = File(context.filesDir, RESOURCE_DIR).path

    /**
     * The file of a hash, spread over subfolders by its first two characters.
     */
    @JvmStatic
    fun getPathForHash(parent: String, hash: String): String =
        File(File(parent, hash.take(2).lowercase()), hash.lowercase()).path

    /**
     * The hash of the file's content, or null when the file can't be read or the algorithm is
     * unknown.
     */
    @JvmStatic
    fun getHash(algorithm: String?, file: File): String? {
        if (algorithm == null || !file.isFile) {
            return null
        }
        return runCatching { HashAlgorithms.getHash(algorithm, file.readBytes()) }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /** Adds every file below the directory to the list. */
    @JvmStatic
    fun getFileList(directory: File, files: MutableList<File>) {
        directory.listFiles()?.forEach { if (it.isDirectory) getFileList(it, files) else files.add(it) }
    }

    /**
     * Deletes the file and then its folders as far up as they are left empty, up to the
     * resource root.
     */
    @JvmStatic
    fun deleteWithParents(file: File) {
        file.delete()
        var parent = file.parentFile
        while (parent != null && parent.name != RESOURCE_DIR && parent.list()?.isEmpty() == true) {
            parent.delete()
            parent = parent.parentFile
        }
    }

    @JvmStatic
    fun getTicketTemplateColorFile(context: Context): File = File(context.filesDir, TICKET_TEMPLATE_COLOR_FILE)
}
