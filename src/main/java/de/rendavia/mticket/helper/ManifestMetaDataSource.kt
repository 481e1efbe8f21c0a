package de.rendavia.mticket.helper

import android.content.Context
import android.content.pm.PackageManager

/**
 * The value of the application meta-data, or null when the manifest has none.
 */
fun getMetaData(context: Context, key: ManifestMetaDataKey): String? =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.get(key.key)?.toString()
