/*
 * Login/logout entry whose text, info and action follow the current session, fetched through
 * MainComponentLocator with the item's context on each call. The text switches between the login
 * and logout strings depending on whether the user is registered and authenticated. The info shows
 * the username, and onAction calls the matching fragment method.
 */
package de.rendavia.mticket.options.items;

import android.text.SpannableStringBuilder;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.session.MobileShopSession;
import de.rentero.mobile.android.R;

public class LoginOptionItem extends BaseOptionItem {

    @Override
    public boolean isRequiredLicenceActive(final Backend backend) {
        // Licensed when the backend offers either native login or the connect feature.
        return backend.hasFeatureNativeLogin() || backend.hasFeatureRenteroConnect();
    }

    @Override
    public String getInfo() {

        // Looks up the session each time, so the item shows the current login state. setContext
        // must have been called before any of these methods run.
        MobileShopSession session = MainComponentLocator.getMainComponent(getContext())
                .getSession();
        SpannableStringBuilder sb = new SpannableStringBuilder();

        final String userName = session.getUsername();

        // With no username, the result is an empty string rather than null.
        if (userName != null) {
            sb.append(userName);
        }
        return sb.toString();
    }

    @Override
    public String getText() {
        MobileShopSession session = MainComponentLocator.getMainComponent(getContext())
                .getSession();

        if (session.isRegisteredAndAuthenticated()) {
            return getContext().getString(R.string.eos_ms_logout);
        } else {
            return getContext().getString(R.string.eos_ms_login);
        }
    }

    /**
     * Acts on the fragment it is handed (nothing sets one through setOptionFragment).
     */
    @Override
    public void onAction(InfoOptionFragment fragment) {
        // A null fragment makes the tap do nothing.
        if (fragment != null) {
            final MobileShopSession mobileShopSession =
                    MainComponentLocator.getMainComponent(getContext())
                            .getSession();
            if (mobileShopSession.isRegisteredAndAuthenticated()) {
                fragment.logoutUser();
            } else {
                fragment.loginUser();
            }
        }
    }

}
