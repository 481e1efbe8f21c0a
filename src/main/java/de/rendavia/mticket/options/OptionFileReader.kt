package de.rendavia.mticket.options

import android.content.Context
import com.google.gson.GsonBuilder
import de.rendavia.mticket.options.items.BaseOptionItem
import java.io.InputStreamReader

/**
 * Reads the structure of the information screen from a raw JSON resource of the app; when no
 * resource has the given name, the fallback resource is read.
 */
class OptionFileReader(
    context: Context?,
    filename: String,
    fallBackFilename: String,
    fragment: InfoOptionFragment,
) {
    val optionStructure: OptionStructure

    init {
        val ctx = context ?: fragment.requireContext()
        val resources = ctx.resources
        var id = resources.getIdentifier(filename, "raw", ctx.packageName)
        if (id == 0) {
            id = resources.getIdentifier(fallBackFilename, "raw", ctx.packageName)
        }
        val gson = GsonBuilder()
            .registerTypeAdapter(BaseOptionItem::class.java, BaseOptionItemDeserializer(ctx, fragment))
            .create()
        optionStructure = if (id == 0) {
            OptionStructure()
        } else {
            InputStreamReader(resources.openRawResource(id), Charsets.UTF_8).use { reader ->
                gson.fromJson(reader, OptionStructure::class.java) ?: OptionStructure()
            }
        }
        for (group in optionStructure.getOptionGroups()) {
            group.resolveName(resources)
        }
    }
}
