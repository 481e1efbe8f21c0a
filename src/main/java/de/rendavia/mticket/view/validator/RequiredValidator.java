package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * A required field needs a value with at least one visible character.
 */
public class RequiredValidator extends Validator
{
    public RequiredValidator(final ViewType viewType, final String errorMessage)
    {
        super(viewType, errorMessage);
    }

    @Override
    public boolean isValid(final String value)
    {
        return value != null && !value.trim().isEmpty();
    }
}
