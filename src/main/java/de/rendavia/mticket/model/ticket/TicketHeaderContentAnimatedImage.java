package de.rendavia.mticket.model.ticket;

/**
 * An image of the template that moves as its animation describes.
 */
public class TicketHeaderContentAnimatedImage extends TicketHeaderContentImage {
    private TicketHeaderAnimationParams animation;

    public TicketHeaderAnimationParams getAnimation() {
        return animation;
    }
}
