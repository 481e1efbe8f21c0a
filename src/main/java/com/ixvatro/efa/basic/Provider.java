package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A transport provider named by disruption notes; the disruption screens list and pick them.
 */
public class Provider implements Serializable {

	private final String name;

	public Provider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
