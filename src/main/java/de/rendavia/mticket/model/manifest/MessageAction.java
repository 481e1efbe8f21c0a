package de.rendavia.mticket.model.manifest;

/**
 * A button of a message: its type (see the ACTION_TYPE_ constants of {@link Message}), its title
 * and, for web and store actions, the link it opens.
 */
public class MessageAction {
    private final String type;
    private final String title;
    private final String link;

    public MessageAction(String type, String title, String link) {
        this.type = type;
        this.title = title;
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
