/*
 * Model of a message with an id, from and to dates, a type, an interval, a title, content, a list
 * of actions and a display history. The string constants group values by the prefixes type, action
 * type and interval. Inside this class only ACTION_TYPE_CANCEL is compared against, to separate
 * the cancel action from the other action buttons. The action accessors never return a null list,
 * so callers can iterate without a null check.
 */
package de.rendavia.mticket.model.manifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Message {

    /**
     * Nothing in this class checks type against these values, so the type field can hold any
     * string.
     */
    public static final String MESSAGES_TYPE_FULLSCREEN_LAUNCH = "fullscreen_launch";
    public static final String MESSAGES_TYPE_DIALOG_LAUNCH = "dialog_launch";
    public static final String MESSAGES_TYPE_INLINE_CART = "inline_cart";
    public static final String MESSAGES_TYPE_INLINE_DASHBOARD = "inline_dashboard";

    /**
     * Only ACTION_TYPE_CANCEL is matched here, by getActionCancel and
     * getActionButtonsWithoutCancel.
     */
    public static final String ACTION_TYPE_CANCEL = "cancel";
    public static final String ACTION_TYPE_WEB = "web";
    public static final String ACTION_TYPE_STORE = "store";
    public static final String ACTION_TYPE_NEVER_SHOW_AGAIN = "never-show-again";

    /**
     * The interval field is stored as given and never checked against these values here.
     */
    public static final String INTERVAL_TYPE_ALWAYS = "always";
    public static final String INTERVAL_TYPE_ONCE = "once";
    public static final String INTERVAL_TYPE_DAILY = "daily";
    public static final String INTERVAL_TYPE_WEEKLY = "weekly";
    public static final String INTERVAL_TYPE_MONTHLY = "monthly";

    private String id;
    private Date from;
    private Date to;
    private String type;
    private String interval;
    private String title;
    private String content;
    /**
     * May be null; getActions and both cancel helpers treat null as an empty list.
     */
    private List<MessageAction> actions;
    /**
     * Null until set; toString prints it as null in that case.
     */
    private MessageHistory history;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the stored list itself, so changes to it reach this message. When no list is set,
     * returns an immutable empty list instead.
     */
    public List<MessageAction> getActions() {
        return actions != null ? actions : Collections.emptyList();
    }

    /**
     * Returns the first action whose type equals "cancel", using the null-safe Objects.equals.
     * Returns null when actions is null, empty or has no cancel action.
     */
    public MessageAction getActionCancel() {
        if (actions != null) {
            for (MessageAction action : actions) {
                if (Objects.equals(action.getType(), Message.ACTION_TYPE_CANCEL)) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new list of every action whose type is not "cancel", keeping their order. For
     * example, [web, cancel, store] gives [web, store]. Actions with a null type are kept, because
     * Objects.equals(null, "cancel") is false. When actions is null, returns an immutable empty
     * list.
     */
    public List<MessageAction> getActionButtonsWithoutCancel() {
        if (actions != null) {
            List<MessageAction> messageActions = new ArrayList<>();
            for (MessageAction action : actions) {
                if (!Objects.equals(action.getType(), Message.ACTION_TYPE_CANCEL)) {
                    messageActions.add(action);
                }
            }
            return messageActions;
        }
        return Collections.emptyList();
    }

    /**
     * Stores the given list reference without copying it.
     */
    public void setActions(List<MessageAction> actions) {
        this.actions = actions;
    }

    public MessageHistory getHistory() {
        return history;
    }

    public void setHistory(MessageHistory history) {
        this.history = history;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id='" + id + '\'' +
                ", from=" + from +
                ", to=" + to +
                ", type='" + type + '\'' +
                ", interval='" + interval + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", actions=" + actions +
                ", history=" + history +
                '}';
    }
}
