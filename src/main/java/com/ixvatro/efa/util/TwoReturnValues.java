package com.ixvatro.efa.util;

/**
 * A pair of values that a method returns together.
 */
public class TwoReturnValues<A, B> {

	public A firstValue;
	public B secondValue;
}
