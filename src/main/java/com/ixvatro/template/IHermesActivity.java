package com.ixvatro.template;

/**
 * Marks a tab host that runs the trip companion; its map tab then also shows the entrances around
 * the trip's stops.
 */
public interface IHermesActivity {
}
