package de.rendavia.mticket.view;

import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.List;

/**
 * A validation error that no visible field could show; such errors are collected and shown
 * together in a dialog.
 */
public class UnhandledError
{
    private final ViewType mViewType;
    private final ValidationError mError;

    public UnhandledError(final ViewType viewType, final ValidationError error)
    {
        mViewType = viewType;
        mError = error;
    }

    public UnhandledError(final ValidationError error)
    {
        this(null, error);
    }

    public ValidationError getError()
    {
        return mError;
    }

    /**
     * The message, prefixed with the field's label when the error belongs to a field that has one,
     * e.g. "Birth date: must be in the past".
     */
    public String getMessage()
    {
        final String label = mViewType != null ? mViewType.getModel().getLabel() : null;
        if (label != null && !label.isEmpty())
        {
            return label + ": " + mError.getErrorMessage();
        }
        return mError.getErrorMessage();
    }

    /**
     * One message a line.
     */
    public static String formatMessages(final List<UnhandledError> errors)
    {
        final StringBuilder builder = new StringBuilder();
        for (final UnhandledError error : errors)
        {
            if (builder.length() > 0)
            {
                builder.append('\n');
            }
            builder.append(error.getMessage());
        }
        return builder.toString();
    }
}
