package de.rendavia.mticket.model.ticket;

/**
 * How an animated header image moves: "circular" (turns) or "linear" (moves across the area in
 * its direction, "repeat"ing from the start or going back and forth otherwise). Speed is in
 * percent of the normal speed; switched reverses the movement.
 */
public class TicketHeaderAnimationParams {
    public static final String TYPE_LINEAR = "linear";

    private String type;
    private int speed = 100;
    private boolean switched;
    private String direction;
    private String mode = "repeat";

    public String getType() {
        return type;
    }

    public boolean isLinear() {
        return TYPE_LINEAR.equals(type);
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isSwitched() {
        return switched;
    }

    public String getDirection() {
        return direction;
    }

    public String getMode() {
        return mode;
    }
}
