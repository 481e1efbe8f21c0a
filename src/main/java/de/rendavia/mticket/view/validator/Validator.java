package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * A rule the value of a form field must meet, with the message shown when it does not.
 */
public abstract class Validator
{
    private final ViewType mViewType;
    private final String mErrorMessage;

    protected Validator(final ViewType viewType, final String errorMessage)
    {
        mViewType = viewType;
        mErrorMessage = errorMessage;
    }

    public ViewType getViewType()
    {
        return mViewType;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    /**
     * @return true if the value meets the rule
     */
    public abstract boolean isValid(String value);
}
