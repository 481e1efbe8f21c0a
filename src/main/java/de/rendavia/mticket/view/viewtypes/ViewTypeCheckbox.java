package de.rendavia.mticket.view.viewtypes;

import de.rendavia.mticket.view.LayoutFieldManager;

/**
 * A plain yes/no field (e.g. an e-mail reminder), which starts with its default value.
 */
public class ViewTypeCheckbox extends ViewTypeDialogCheckbox {

    public ViewTypeCheckbox(LayoutFieldManager fieldView, String name) {
        super(fieldView, name);
    }

    @Override
    protected void setInitalState() {
        getViewHolder().setChecked(Boolean.parseBoolean(getDefaultValueFromContent()));
    }
}
