package de.rendavia.mticket.model.content;

/**
 * When a field may be changed by the user: "never" makes it read-only, every other condition
 * leaves it changeable.
 */
public class ChangeableIf {

    public static final String TYPE_NEVER = "never";

    private final String type;

    public ChangeableIf(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isChangeable() {
        return !TYPE_NEVER.equals(type);
    }
}
