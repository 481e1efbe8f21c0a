/*
 * Starts four collectors in the given scope, each reacting to one stream of the login fragment's
 * view model: cancel events, login status, errors and logged-in state. Login status and errors are
 * handled only when the event reports once, and both paths end by calling onPostLogin on the
 * fragment. The cancel path and the logged-in path both call loginCancelCleanup before
 * cancelLogin.
 */
package de.rendavia.mticket.fragment.login

import android.view.View

import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mticket.dialog.CustomErrorDialog
import de.rendavia.mticket.helper.HapticFeedbackHandler
import de.rendavia.mticket.session.MobileShopSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.observeLoginViewModel(fragment: LoginFragment, view: View) {

    // Each launch starts its own coroutine, so the four streams are collected side by side rather
    // than one after another.
    launch {
        fragment.viewModel.eventCancelLogin.collect { cancelResponse ->
            cancelResponse.takeValue()
            fragment.loginCancelCleanup()
            fragment.cancelLogin(hasLoadingStateCallback = false)
        }
    }

    launch {
        fragment.viewModel.loginStatus.collect { event ->
            if (event.once) {
                val loginStatus = event.takeValue()

                // onPostLogin runs before the when, so it happens for every status, including any
                // the when does not match.
                fragment.onPostLogin()

                when (loginStatus) {
                    is MobileShopSession.LoginStatus.Success -> {
                        fragment.onLoginSuccessful()
                    }
                    is MobileShopSession.LoginStatus.XiXoLoginFailed -> {
                        CustomErrorDialog.build(fragment.requireContext(), loginStatus.throwable).show()
                    }
                }
            }
        }
    }

    launch {
        fragment.viewModel.error.collect { event ->
            if (event.once) {
                val error = event.takeValue()
                // Haptic feedback is added only for a RenteRoException with status 401, while
                // every error still gets the dialog.
                if (error is RenteRoException && error.statusCode == 401) {
                    HapticFeedbackHandler.performErrorFeedback(view)
                }

                CustomErrorDialog.build(fragment.requireContext(), error).show()
                fragment.onPostLogin()
            }
        }
    }

    launch {
        fragment.viewModel.isUserLoggedIn.collect { isUserLoggedIn ->
            fragment.updateMenuItems()

            when (isUserLoggedIn) {
                true -> {
                    // Logged in
                    if (fragment.viewModel.isNonInitialVisitState) {
                        fragment.loginCancelCleanup()
                        fragment.cancelLogin(hasLoadingStateCallback = true)
                    }
                }
                // When the user is logged out, login is started automatically only in the
                // fragment's first visit state.
                false -> if(fragment.isFirstVisitState) fragment.viewModel.loginOrCreateAccountClicked()
            }
        }
    }
}
