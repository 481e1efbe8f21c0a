package de.rendavia.mticket.view;

/**
 * Receives the {@link FieldEvent}s of the fields of a {@link FieldHandler}.
 */
public interface FieldEventListener
{
    void onFieldEvent(FieldEvent event);
}
