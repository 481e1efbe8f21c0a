/*
 * Runs customer login requests from a Fragment without blocking it. Each helper launches a
 * coroutine in the fragment's view lifecycle scope, awaits the request handler, and passes the
 * result to a callback. Any thrown exception goes to an error callback instead. @JvmStatic lets
 * Java callers use them as plain static methods.
 */
package de.rendavia.mticket.fragment.password

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import de.rendavia.mobileservice.core.MobileServiceResponse
import de.rendavia.mobileservice.customer.login.CustomerLoginRequestHandler
import de.rendavia.mobileservice.customer.login.dto.CustomerLoginFieldsResponseDto
import de.rendavia.mobileservice.customer.login.dto.CustomerLoginSaveResponseDto
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

object CustomerLoginCredentialsFragmentUtils {

    @JvmStatic
    fun executeFieldsRequest(
        fragment: Fragment,
        requestHandler: CustomerLoginRequestHandler,
        callback: (MobileServiceResponse.ResponseResult<CustomerLoginFieldsResponseDto>) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {
        // Uncaught exceptions from the launched coroutine land here instead of crashing;
        // cancellation does not reach this handler.
        val customerLoginRequestExceptionHandler = CoroutineExceptionHandler { _, exception ->
            errorCallback(exception)
        }
        // viewLifecycleOwner throws when the fragment has no view, so call this only while the
        // view exists; destroying the view cancels the request, and then no callback runs.
        fragment.viewLifecycleOwner.lifecycleScope.launch(customerLoginRequestExceptionHandler) {
            val fieldsResponseResult = requestHandler.getFields()
            callback(fieldsResponseResult)
        }
    }

    @JvmStatic
    fun executeFieldSaveRequest(
        fragment: Fragment,
        requestHandler: CustomerLoginRequestHandler,
        body: String,
        callback: (MobileServiceResponse.ResponseResult<CustomerLoginSaveResponseDto>) -> Unit,
        errorCallback: (Throwable) -> Unit
    ) {

        val customerLoginRequestExceptionHandler = CoroutineExceptionHandler { _, exception ->
            errorCallback(exception)
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch(customerLoginRequestExceptionHandler) {
            val saveResponseResult = requestHandler.saveFields(body)
            callback(saveResponseResult)
        }
    }
}
