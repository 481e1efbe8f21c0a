package de.rendavia.mticket.dialog

import android.content.Context
import de.rendavia.mobileservice.customer.email.EmailRequestHandler
import de.rendavia.mticket.di.product.MainComponentLocator
import de.rendavia.mticket.sharedprefs.SharedPrefsWrapper
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope

/**
 * The action of an error dialog button with the id
 * [de.rendavia.mticket.model.error.DialogActionInfo.ID_RESUBMIT_REG_MAIL]: the registration mail
 * is sent again. Injected from the main component.
 */
class ResubmitMailAction(context: Context) {

    @Inject
    lateinit var sharedPrefs: SharedPrefsWrapper

    @Inject
    lateinit var requestHandler: EmailRequestHandler

    @Inject
    lateinit var scope: CoroutineScope

    init {
        MainComponentLocator.getMainComponent(context).inject(this)
    }
}
