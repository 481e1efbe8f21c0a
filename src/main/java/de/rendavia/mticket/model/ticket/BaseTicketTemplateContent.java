package de.rendavia.mticket.model.ticket;

import java.util.List;
import java.util.Map;

/**
 * The content of a ticket template: its header, its pages (HTML) with the style sheets of each
 * ticket state, and the images (base64) that header and background name.
 */
public class BaseTicketTemplateContent {
    public static final String STYLE_GLOBAL = "global";

    private String type;
    private Header header;
    private Map<String, String> images;
    private Map<String, String> styles;
    private List<String> pages;
    private String background_image;

    /**
     * The kind of template, e.g. "vdv" or "ipsi"; null for the standard one.
     */
    public String getType() {
        return type;
    }

    public Header getHeader() {
        return header;
    }

    public Map<String, String> getImages() {
        return images;
    }

    /**
     * Style sheets by state ("global", "valid", "warn", "future", "invalid").
     */
    public Map<String, String> getStyles() {
        return styles;
    }

    public List<String> getPages() {
        return pages;
    }

    public String getBackgroundImage() {
        return background_image;
    }

    /**
     * An "ipsi" template lays its pages under the header, so the header's backgrounds are dropped
     * to let the pages show through.
     */
    public void ipsiHeaderHack() {
        if (header instanceof TicketHeader) {
            ((TicketHeader) header).removeBackgrounds();
        }
    }
}
