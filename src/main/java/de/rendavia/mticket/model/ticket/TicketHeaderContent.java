package de.rendavia.mticket.model.ticket;

/**
 * One element of a ticket header (text, colour, counter, ...). Its type selects the subclass; a
 * content of type "inherit", or of a type this version does not know, is a plain
 * TicketHeaderContent.
 */
public class TicketHeaderContent {
    public static final String TYPE_INHERIT = "inherit";

    private String type;
    private int width = -1;
    private int margin_left;
    private int margin_top;
    private int margin_right;
    private int margin_bottom;

    public TicketHeaderContent() {
    }

    public TicketHeaderContent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * An inheriting content takes the content of the same area in the global compilation.
     */
    public boolean isInherit() {
        return TYPE_INHERIT.equals(type);
    }

    public int getWidth() {
        return width;
    }

    public int getMarginLeft() {
        return margin_left;
    }

    public int getMarginTop() {
        return margin_top;
    }

    public int getMarginRight() {
        return margin_right;
    }

    public int getMarginBottom() {
        return margin_bottom;
    }
}
