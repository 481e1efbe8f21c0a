package com.ixvatro.efa.http;

import com.ixvatro.efa.content.EfaError;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for response handlers that collects the errors found in a response.
 */
public abstract class EfaResponseHandler extends DefaultHandler
{

	/**
	 * All occurred errors during execution of the handler.
	 */
	private ArrayList<EfaError> errors = new ArrayList<EfaError>();
	
	/**
	 * @return	The {@link EfaError} contained in the response XML.
	 */
	public ArrayList<EfaError> getErrors()
	{
		// Returns the live list, not a copy, so changes made by callers alter this handler's
		// errors.
		return this.errors;
	}
	
	/**
	 * Duplicate errors are kept; nothing is merged or checked.
	 */
	public void addError(final String sourceModule, final int code, final String description)
	{
		EfaError error = new EfaError();
		error.setCode(code);
		error.setMessage(description);
		error.setSourceModule(sourceModule);
		this.errors.add(error);
	}
	
	public void addError(final EfaError error)
	{
		this.errors.add(error);
	}
}
