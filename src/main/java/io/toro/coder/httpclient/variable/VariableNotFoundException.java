package io.toro.coder.httpclient.variable;

/**
 * Thrown when no provider can give a value for a variable.
 */
public class VariableNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public VariableNotFoundException(String variableName, String propertyName) {
		super(String.format("Variable '%s' of property '%s' not found", variableName, propertyName));
	}
}
