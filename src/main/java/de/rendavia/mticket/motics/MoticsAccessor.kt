/*
 * Implements TicketSecurityProvider as a process-wide singleton whose security level is
 * UNAVAILABLE and which reports no certificate. Initialisation stores a hashed device id, sets a
 * flag and tells the registered initialisation listeners that it succeeded. It runs once in the
 * constructor and again on each startInitialisation call. makeReadyToSecure reports readiness to a
 * separate listener list once the flag is set, and getSecuredTicketBitmap turns Base64 barcode
 * content into an Aztec bitmap through BarcodeGeneratorAccessor.
 */
package de.rendavia.mticket.motics

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import de.rendavia.mticket.barcodescanner.BarcodeGeneratorAccessor
import de.rendavia.mticket.helper.DeviceId
import de.rendavia.mticket.model.ticket.security.SecurityLevel
import de.rendavia.mticket.model.ticket.security.TicketSecurityInitialisationListener
import de.rendavia.mticket.model.ticket.security.TicketSecurityProvider
import de.rendavia.mticket.model.ticket.security.TicketSecurityReadyToSecureListener
import de.rendavia.mticket.model.ticket.security.motics.MoticsCertificate
import java.time.Instant
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

class MoticsAccessor private constructor(context: Context) : TicketSecurityProvider {
    private var mInitDone = false
    /**
     * Copy-on-write lists let the notify loops iterate while listeners are added or removed,
     * including from inside a callback.
     */
    private val mInitListeners = CopyOnWriteArrayList<TicketSecurityInitialisationListener>()
    private val mReadyToSecureListeners = CopyOnWriteArrayList<TicketSecurityReadyToSecureListener>()

    /**
     * Empty until init stores the hashed device id.
     */
    private var mDeviceIdentifier = ""

    companion object {
        private lateinit var sInstance: MoticsAccessor
        @JvmStatic
        fun getInstance(context: Context): MoticsAccessor {
            // Only the first call's context is used; later calls return the same instance whatever
            // context they pass.
            if (!Companion::sInstance.isInitialized) {
                sInstance = MoticsAccessor(context)
            }
            return sInstance
        }
    }

    init {
        init(context)
    }

    /**
     * Every call, not only the first, hashes the device id again and notifies all current
     * initialisation listeners of success.
     */
    private fun init(context: Context) {
        mDeviceIdentifier = DeviceId.getHashedDeviceId(context)
        mInitDone = true
        notifyInitialisationListener(true, 0, null)
    }

    override val providerName: String
        get() = "VDV Motics / Mobile+ (Off)"

    override val isInitialisationDone: Boolean
        get() = mInitDone

    override fun startInitialisation(context: Context) {
        init(context)
    }

    override fun addInitialisationListener(listener: TicketSecurityInitialisationListener): Boolean {
        return mInitListeners.add(listener)
    }

    override fun removeInitialisationListener(listener: TicketSecurityInitialisationListener?): Boolean {
        return mInitListeners.remove(listener)
    }

    /**
     * The only caller shown passes success as true, so only the successful callback is reached
     * here.
     */
    private fun notifyInitialisationListener(success: Boolean, errorCode: Int, errorMessage: String?) {
        for (listener in mInitListeners) {
            if (success) {
                listener.onTicketSecurityInitialisationSuccessful()
            } else {
                listener.onTicketSecurityInitialisationFailed(errorCode, errorMessage)
            }
        }
    }

    override val deviceIdentifier: String
        get() = mDeviceIdentifier

    /**
     * Once initialised, every ready-to-secure listener gets a success callback, and the validity
     * bounds are only passed on to the repeated call. If not initialised, init runs first and a
     * listener is registered that repeats this call on success or forwards a failure.
     */
    override fun makeReadyToSecure(context: Context, minTicketValidityBegin: Instant, maxTicketValidityEnd: Instant) {
        if (!isInitialisationDone) {
            init(context);
            addInitialisationListener(object : TicketSecurityInitialisationListener {
                override fun onTicketSecurityInitialisationSuccessful() {
                    makeReadyToSecure(context, minTicketValidityBegin, maxTicketValidityEnd)
                }
                override fun onTicketSecurityInitialisationFailed(code: Int, message: String) {
                    notifyReadyToSecureListener(false, code, message)
                }
            })
            return
        }

        notifyReadyToSecureListener(true, 0, null)
    }

    override fun addReadyToSecureListener(listener: TicketSecurityReadyToSecureListener): Boolean {
        return mReadyToSecureListeners.add(listener)
    }

    override fun removeReadyToSecureListener(listener: TicketSecurityReadyToSecureListener): Boolean {
        return mReadyToSecureListeners.remove(listener)
    }

    private fun notifyReadyToSecureListener(success: Boolean, errorCode: Int, message: String?) {
        for (listener in mReadyToSecureListeners) {
            if (success) {
                listener.onReadyToSecureSuccessful()
            } else {
                listener.onReadyToSecureFailed(errorCode, message)
            }
        }
    }

    /**
     * aztecContent must be Base64 text, and its decoded bytes become the content of the Aztec
     * barcode.
     */
    override fun getSecuredTicketBitmap(context: Context, aztecContent: String?, random: String?): Bitmap {
        val data = Base64.decode(aztecContent, Base64.DEFAULT)
        return BarcodeGeneratorAccessor.getInstance().getAztecBarcodeBitmap(data)
    }

    /**
     * Always returns null, in line with certificateExpirationDate.
     */
    fun getCertificate(): MoticsCertificate? {
        return null
    }

    override val certificateExpirationDate: Date?
        get() = null

    override val securityLevel: SecurityLevel
        get() = SecurityLevel.UNAVAILABLE

    override val libVersion: String
        get() = "\u2718"
}
