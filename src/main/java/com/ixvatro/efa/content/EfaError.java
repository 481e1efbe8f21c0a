package com.ixvatro.efa.content;

/**
 * An error that the journey-planner server reports in its response: code, message and the
 * server module that raised it.
 */
public class EfaError {

	private int code;
	private String message;
	private String sourceModule;

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSourceModule(String sourceModule) {
		this.sourceModule = sourceModule;
	}
}
