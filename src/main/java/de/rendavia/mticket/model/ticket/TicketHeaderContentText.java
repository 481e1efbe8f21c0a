package de.rendavia.mticket.model.ticket;

/**
 * A text in a ticket header, with its style. Colours are hex strings such as "FFFFFF".
 */
public class TicketHeaderContentText extends TicketHeaderContent {
    private String text;
    private String color = "FFFFFF";
    private int size = 18;
    private boolean italic;
    private boolean bold;
    private String alignment = "left";
    private boolean fading;
    private int fading_duration = 1;
    private int border_width;
    private String border_color = "FFFFFF";

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isBold() {
        return bold;
    }

    /**
     * "left", "center" or "right".
     */
    public String getAlignment() {
        return alignment;
    }

    public boolean isFading() {
        return fading;
    }

    /**
     * Seconds of one fade.
     */
    public int getFadingDuration() {
        return fading_duration;
    }

    /**
     * Border width in dp; 0 draws no border.
     */
    public int getBorderWidth() {
        return border_width;
    }

    public String getBorderColor() {
        return border_color;
    }
}
