package de.rendavia.mticket.model.content;

/**
 * The condition of a field without "changeableif": always changeable.
 */
public class ChangeableIfAlways extends ChangeableIf {

    public ChangeableIfAlways() {
        super("always");
    }
}
