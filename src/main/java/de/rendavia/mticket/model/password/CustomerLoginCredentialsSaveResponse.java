/*
 * Holds the result of saving login credentials: the username and password, a message, a follow-up
 * action and any validation errors. Each has* check reports a value as present only when it is
 * non-null and holds at least one printable character that is not whitespace.
 */
package de.rendavia.mticket.model.password;

import android.text.TextUtils;

import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.category_tree.app_models.NextAction;

import java.util.ArrayList;
import java.util.List;

public class CustomerLoginCredentialsSaveResponse {
    private String username;
    private String password;
    private String message;

    private NextAction next_action;
    /**
     * Starts as an empty list, so both constructors leave it non-null, and the two-argument
     * constructor appends the given errors instead of keeping the caller's list.
     */
    private List<ValidationError> errors = new ArrayList<>();

    public CustomerLoginCredentialsSaveResponse(final String password, final List<ValidationError> errors) {
        this.password = password;
        if (errors != null) {
            this.errors.addAll(errors);
        }
    }

    public CustomerLoginCredentialsSaveResponse() {
    }

    public boolean hasUsername() {
        // TextUtils.isGraphic rejects blank text, so a username of three spaces gives false here.
        return username != null && TextUtils.isGraphic(username);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public boolean hasPassword() {
        return password != null && TextUtils.isGraphic(password);
    }

    public String getMessage() {
        return message;
    }

    public boolean hasMessage() {
        return message != null && TextUtils.isGraphic(message);
    }

    public NextAction getNextAction() {
        return next_action;
    }

    public void setNextAction(NextAction next_action) {
        this.next_action = next_action;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }
}
