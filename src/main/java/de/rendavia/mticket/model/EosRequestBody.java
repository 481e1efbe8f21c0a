package de.rendavia.mticket.model;

/**
 * Base of the bodies the shop sends to its server.
 */
public abstract class EosRequestBody {
}
