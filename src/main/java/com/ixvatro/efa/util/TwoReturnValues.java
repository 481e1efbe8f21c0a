package com.ixvatro.efa.util;

/**
 * A pair of values that a method returns together.
 */
public class TwoReturnValues<A, B> {

	public A firstValue;
	public B secondValue;

	public TwoReturnValues() {
	}

	public TwoReturnValues(A firstValue, B secondValue) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}
}
