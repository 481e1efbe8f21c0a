package de.rendavia.mticket.view;

/**
 * A view that holds resources (animations, timers, bitmaps) which are given up in
 * {@link #release()} when its ticket is no longer shown.
 */
public interface Releasable
{
    void release();
}
