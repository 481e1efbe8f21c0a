/*
 * Record of how one message has been shown. It holds an id, the date and session id of the last
 * showing, the date and session id of the last cancel, and a never-show-again flag. The class has
 * only getters, setters and toString; no decision about showing a message is made here.
 */
package de.rendavia.mticket.model.manifest;

import java.util.Date;

public class MessageHistory {

    private String id;

    /**
     * The date and session fields are null until set. The setters store the given Date reference,
     * so later changes to that Date object show up here.
     */
    private Date lastShownDate;
    private String lastShownSessionId;

    private Date lastCancelDate;
    private String lastCancelSessionId;

    /**
     * Defaults to false and is read through shouldNeverShowAgain rather than a get-style getter.
     */
    private boolean neverShowAgain;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getLastShownDate() {
        return lastShownDate;
    }

    public void setLastShownDate(Date lastShownDate) {
        this.lastShownDate = lastShownDate;
    }

    public String getLastShownSessionId() {
        return lastShownSessionId;
    }

    public void setLastShownSessionId(String lastShownSessionId) {
        this.lastShownSessionId = lastShownSessionId;
    }

    public Date getLastCancelDate() {
        return lastCancelDate;
    }

    public void setLastCancelDate(Date lastCancelDate) {
        this.lastCancelDate = lastCancelDate;
    }

    public String getLastCancelSessionId() {
        return lastCancelSessionId;
    }

    public void setLastCancelSessionId(String lastCancelSessionId) {
        this.lastCancelSessionId = lastCancelSessionId;
    }

    public boolean shouldNeverShowAgain() {
        return neverShowAgain;
    }

    public void setNeverShowAgain(boolean neverShowAgain) {
        this.neverShowAgain = neverShowAgain;
    }

    @Override
    public String toString() {
        return "MessageHistory{" +
                "id='" + id + '\'' +
                ", lastShownDate=" + lastShownDate +
                ", lastShownSessionId='" + lastShownSessionId + '\'' +
                ", lastCancelDate=" + lastCancelDate +
                ", lastCancelSessionId='" + lastCancelSessionId + '\'' +
                ", neverShowAgain=" + neverShowAgain +
                '}';
    }
}
