package com.ixvatro.common.commands;

import java.util.HashMap;

/**
 * A named command with named parameters, sent from an overlay to its OverlayActionListener.
 */
public class Command {
	private final String command;
	private final HashMap<String, Object> parameters = new HashMap<String, Object>();

	public Command(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * @return the parameter's value, or null if it was not set
	 */
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}
}
