package io.toro.coder.httpclient.variable;

/**
 * Fills in the variables of a text.
 */
public interface VariableManager {

	/**
	 * Replaces each [[name]] in the text with the value of the variable.
	 * 
	 * @throws VariableNotFoundException
	 *             if no provider has a value for a variable
	 */
	String replaceVariables(VariableContext variableContext, String text) throws VariableNotFoundException;
}
