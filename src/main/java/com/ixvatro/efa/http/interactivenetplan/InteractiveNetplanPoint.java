package com.ixvatro.efa.http.interactivenetplan;

/**
 * A station of the interactive network plan: its stop id and name, and the polygon it covers on
 * the plan (null when the configuration gives no coordinates).
 */
public class InteractiveNetplanPoint {

    private String odvId;
    private String odvName;
    private MdvPolygon polygon;

    public String getOdvId() {
        return odvId;
    }

    public void setOdvId(String odvId) {
        this.odvId = odvId;
    }

    public String getOdvName() {
        return odvName;
    }

    public void setOdvName(String odvName) {
        this.odvName = odvName;
    }

    public MdvPolygon getPolygon() {
        return polygon;
    }

    public void setPolygon(MdvPolygon polygon) {
        this.polygon = polygon;
    }
}
