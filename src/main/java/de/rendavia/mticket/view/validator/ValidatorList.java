package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.ArrayList;

/**
 * The validators of one form field. The first validator the value fails is kept, so that its
 * message can be shown, until the list is reset.
 */
public class ValidatorList extends ArrayList<Validator>
{
    private Validator mFailed;

    /**
     * Validates the field's value (or, with isTemp, the value about to be set).
     *
     * @return true if every validator accepts it
     */
    public boolean validateInput(final ViewType viewType, final boolean isTemp)
    {
        final String value = viewType.getValueToValidate(isTemp);
        for (final Validator validator : this)
        {
            if (!validator.isValid(value))
            {
                mFailed = validator;
                return false;
            }
        }
        mFailed = null;
        return true;
    }

    public String getValidatorErrorMessage(final ViewType viewType)
    {
        return mFailed != null ? mFailed.getErrorMessage() : null;
    }

    public boolean hasValidationError()
    {
        return mFailed != null;
    }

    public void reset()
    {
        mFailed = null;
    }

    public <T extends Validator> T getValidatorByClass(final Class<T> validatorClass)
    {
        for (final Validator validator : this)
        {
            if (validatorClass.isInstance(validator))
            {
                return validatorClass.cast(validator);
            }
        }
        return null;
    }
}
