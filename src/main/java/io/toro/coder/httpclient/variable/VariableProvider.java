package io.toro.coder.httpclient.variable;

import java.util.Map;

/**
 * Gives values for named variables.
 */
public interface VariableProvider {

	/**
	 * Tells whether this provider has a value for the variable.
	 */
	boolean canProvide(VariableContext variableContext, String variableName);

	/**
	 * Returns the value of the variable, or null if this provider has none.
	 */
	String getValue(VariableContext variableContext, String variableName);

	/**
	 * Returns the names of the variables this provider gives, each with its description.
	 */
	Map<String, String> getVariables();
}
