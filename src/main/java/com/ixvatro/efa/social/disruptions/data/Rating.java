package com.ixvatro.efa.social.disruptions.data;

/**
 * One user's rating of a report: its id, value, note, the rater's name and whether the current
 * user gave it.
 */
public class Rating {

    private int id;
    private float value;
    private String note;
    private String creatorName;
    private boolean creator;

    public void setId(int id) {
        this.id = id;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setCreator(boolean creator) {
        this.creator = creator;
    }
}
