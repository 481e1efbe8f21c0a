/*
 * Holds the header contents of the five areas for one ticket state. combineWith merges such a
 * state compilation with the global one area by area through pick, and returns a new compilation
 * to draw while leaving both inputs unchanged.
 */
package de.rendavia.mticket.model.ticket;

/**
 * The contents of the five header areas for one ticket state.
 */
public class TicketHeaderCompilation {
    private TicketHeaderContent background;
    private TicketHeaderContent left;
    private TicketHeaderContent top;
    private TicketHeaderContent right;
    private TicketHeaderContent bottom;

    public TicketHeaderCompilation() {
    }

    public TicketHeaderCompilation(TicketHeaderContent background, TicketHeaderContent left, TicketHeaderContent top,
                                   TicketHeaderContent right, TicketHeaderContent bottom) {
        this.background = background;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public TicketHeaderContent getBackground() {
        return background;
    }

    public TicketHeaderContent getLeft() {
        return left;
    }

    public TicketHeaderContent getTop() {
        return top;
    }

    public TicketHeaderContent getRight() {
        return right;
    }

    public TicketHeaderContent getBottom() {
        return bottom;
    }

    void setBackground(TicketHeaderContent background) {
        this.background = background;
    }

    /**
     * This state's compilation on top of the global one: a missing or inheriting area takes the
     * global area. In the result no area inherits any more.
     */
    public TicketHeaderCompilation combineWith(TicketHeaderCompilation global) {
        // A null global counts as all areas empty. The state's own non-inheriting areas are kept,
        // and the others become null.
        final TicketHeaderCompilation base = global != null ? global : new TicketHeaderCompilation();
        return new TicketHeaderCompilation(
                pick(background, base.background),
                pick(left, base.left),
                pick(top, base.top),
                pick(right, base.right),
                pick(bottom, base.bottom));
    }

    private static TicketHeaderContent pick(TicketHeaderContent own, TicketHeaderContent global) {
        // Own wins unless it is null or inherits; then the global area is used, and if that is
        // null or itself inherits, the area becomes null. For example, own inherit with a global
        // text gives the text, and own inherit with a global inherit gives null.
        final TicketHeaderContent content = (own == null || own.isInherit()) ? global : own;
        return content == null || content.isInherit() ? null : content;
    }
}
