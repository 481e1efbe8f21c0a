package de.rendavia.mticket.view.viewtypes.content;

import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * A field without a visibility condition, which is always shown.
 */
public class VisibleIfAlways extends VisibleIf {

    public VisibleIfAlways(ViewType viewType) {
        super(viewType);
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
