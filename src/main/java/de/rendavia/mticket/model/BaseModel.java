package de.rendavia.mticket.model;

/**
 * Common base of the shop's models, so that lists of mixed models (e.g. trips and tickets) can
 * be held and told apart by type.
 */
public abstract class BaseModel {
}
