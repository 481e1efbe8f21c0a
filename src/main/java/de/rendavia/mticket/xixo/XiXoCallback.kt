package de.rendavia.mticket.xixo

/**
 * Result of an asynchronous XiXo operation, e.g. [de.rendavia.mticket.XiXoFeatureProvider.prepareLogout].
 */
interface XiXoCallback {
    fun onComplete()

    fun onError(throwable: Throwable)
}
