/*
 * Carries one user interaction from a view to whoever listens for it: an optional source view
 * type, an optional action string, a scope and a lazily created Bundle of extras. Scope is a plain
 * int, set apart from the constructors, and defaults to SCOPE_GLOBAL. The FieldHandler in this
 * document passes such an event unchanged to each of its registered FieldEventListeners through
 * notifyEvent.
 */
package de.rendavia.mticket.view;

import android.os.Bundle;

import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * Event that is send as result to users own interaction with view.
 */
public class FieldEvent
{
    /** Global event, does not originate from any subproduct (default) */
    public static final int SCOPE_GLOBAL = 0;

    /** The scope defines weather the coming event is either global or seen by a subproduct handler only. */
    public static final int SCOPE_SUBPRODUCT = 1;

    private ViewType mSource;

    /**
     * Starts as SCOPE_GLOBAL. setScope accepts any int, not only the two constants, and toString
     * prints unknown values as their number.
     */
    private int mScope = SCOPE_GLOBAL;

    private String mAction;

    private Bundle mExtras;

    public FieldEvent()
    { /* nothing to do */
    }

    public FieldEvent(ViewType source)
    {
        mSource = source;
    }

    public FieldEvent(ViewType source, String action)
    {
        mSource = source;
        mAction = action;
    }

    public FieldEvent(String action)
    {
        mAction = action;
    }

    public ViewType getSource()
    {
        return mSource;
    }

    public int getScope()
    {
        return mScope;
    }

    public void setScope(int scope)
    {
        mScope = scope;
    }

    public String getAction()
    {
        return mAction;
    }

    public void setAction(String action)
    {
        mAction = action;
    }

    public Bundle getExtras()
    {
        return mExtras;
    }

    /**
     * Creates the Bundle on first use and stores it, so later calls and getExtras return that same
     * instance. Example: initExtras().putString(...) on a new event makes getExtras() non-null. A
     * Bundle passed to setExtras is returned as is.
     */
    public Bundle initExtras()
    {
        Bundle extras = mExtras;
        if (extras == null)
        {
            extras = new Bundle();
            mExtras = extras;
        }
        return extras;
    }

    public void setExtras(Bundle extras)
    {
        mExtras = extras;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("FieldEvent{");
        sb.append("scp=").append(scopeToString(mScope));
        sb.append(", act='").append(mAction).append("', ");
        // Reports only whether extras exist, not what they hold. The ", " before it is always
        // written, so scope 0, action "x" and no extras gives "FieldEvent{scp=GLOBAL, act='x', }".
        sb.append(mExtras != null ? "(has extras)" : "");
        sb.append("}");
        return sb.toString();
    }

    private String scopeToString(int scope)
    {
        switch (scope)
        {
            case SCOPE_GLOBAL:
                return "GLOBAL";
            case SCOPE_SUBPRODUCT:
                return "SUBPRODUCT";
            default:
                return Integer.toString(scope);
        }
    }
}
