/*
 * Holds the list of Authorization entries for a login response under the field name
 * authorization_types.
 */
package de.rendavia.mticket.model.login;

import java.util.List;

public class LoginResponse {
    /**
     * Null until set; getAuthorizations returns it unchanged, with no empty-list fallback.
     */
    private List<Authorization> authorization_types;

    public List<Authorization> getAuthorizations() {
        return authorization_types;
    }

    public void setAuthorizations(List<Authorization> authorizations) {
        this.authorization_types = authorizations;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "authorization_types=" + authorization_types +
                '}';
    }
}
