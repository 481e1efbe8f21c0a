package de.rendavia.mticket.view.viewtypes;

/**
 * A field that decides whether a ticket is personalized for someone else.
 */
public interface IViewTypePersonalizationSwitch {
    boolean isPersonalized();
}
