/*
 * Unchecked exception that carries only a description message.
 */
package com.ixvatro.efa.content;

public class TripCalculationException extends RuntimeException {	
	public TripCalculationException(String description) {
		super(description);
	}
}
