package de.rendavia.mticket.view.viewtypes.content;

import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * The condition under which a form field is shown ("visibleif" in the field's content).
 */
public abstract class VisibleIf {

    private final ViewType mViewType;

    protected VisibleIf(ViewType viewType) {
        mViewType = viewType;
    }

    /**
     * The field whose visibility this condition decides.
     */
    public ViewType getViewType() {
        return mViewType;
    }

    public abstract boolean isVisible();
}
