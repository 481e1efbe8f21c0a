package de.rendavia.mticket.backend.structure;

/**
 * Thrown for a mobile service API version that is not of the form YYYY.MM.
 */
public class InvalidVersionNameException extends Exception {
}
