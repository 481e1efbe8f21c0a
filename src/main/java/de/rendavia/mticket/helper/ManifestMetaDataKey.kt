package de.rendavia.mticket.helper

/**
 * Build information the app's manifest may carry as application meta-data.
 */
enum class ManifestMetaDataKey(val key: String) {
    VERSION("de.rendavia.mticket.VERSION"),
    REVISION("de.rendavia.mticket.REVISION"),
    COMMIT_HASH("de.rendavia.mticket.COMMIT_HASH"),
}
