package io.toro.coder.httpclient.variable;

/**
 * Tells a variable provider what is being filled in: the name of the property whose text holds
 * the variables.
 */
public class VariableContext {

	private final String propertyName;

	public VariableContext(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
