package de.rendavia.mticket.model.login;

import android.text.TextUtils;

/**
 * A header the server hands out at login: its HTTP name, the scheme (type, e.g. "Bearer") and the
 * credential value.
 */
public class AuthorizationHeader {
    private String name;
    private String type;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getHttpHeaderName() {
        return name;
    }

    /**
     * The value as sent: "type value", or the bare value when no type is given.
     */
    public String getHttpHeaderValue() {
        return TextUtils.isEmpty(type) ? value : type + " " + value;
    }
}
