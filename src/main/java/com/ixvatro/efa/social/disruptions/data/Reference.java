package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/**
 * What a report refers to: a type ("Stop", "Line", "TripInfo") and its data as a JSON string.
 */
public class Reference implements Serializable {

    private String type;
    private String data;

    public Reference() {
    }

    public Reference(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
