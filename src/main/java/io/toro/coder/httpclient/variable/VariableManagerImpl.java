/*
 * Replaces [[name]] placeholders in text with values from providers that OSGi binds and unbinds at
 * runtime. A lookup asks the providers in registration order and takes the first one that accepts
 * the name. replaceVariables rescans after each substitution, so placeholders inside values get
 * expanded too.
 */
package io.toro.coder.httpclient.variable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component
public class VariableManagerImpl implements VariableManager {

	/**
	 * The reluctant (.*?) makes "[[a]] and [[b]]" yield a and b, rather than one match "a]] and
	 * [[b". Because "." excludes line breaks, a placeholder cannot span lines.
	 */
	private final Pattern variablePattern;

	/**
	 * Iteration works on a snapshot, so binding or unbinding a provider during a lookup does not
	 * disturb the loop.
	 */
	private List<VariableProvider> variableProviders = new CopyOnWriteArrayList<>();

	public VariableManagerImpl() {
		// Matches variables written as [[name]]
		this.variablePattern = Pattern.compile("\\[\\[(.*?)\\]\\]");
	}

	/**
	 * Override default policy to dynamic so all providers can be registered.
	 * 
	 * @param variableProvider
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MULTIPLE)
	public void addVariableProvider(VariableProvider variableProvider) {
		this.variableProviders.add(variableProvider);
	}

	public void removeVariableProvider(VariableProvider variableProvider) {
		this.variableProviders.remove(variableProvider);
	}

	public Set<String> getVariableNames(String text) {
		if (StringUtils.isBlank(text)) {
			return Collections.emptySet();
		}

		// Keeps first-seen order and drops duplicates; no values are resolved here.
		Set<String> variableNames = new LinkedHashSet<>();
		Matcher variableMatcher = variablePattern.matcher(text);
		while (variableMatcher.find()) {
			variableNames.add(variableMatcher.group(1));
		}

		return variableNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String replaceVariables(VariableContext variableContext, String text) throws VariableNotFoundException {
		if (StringUtils.isBlank(text)) {
			return text;
		}

		// Length of the text after the value each name was last replaced with
		Map<String, Integer> tails = new HashMap<>();
		for (Matcher matcher = variablePattern.matcher(text); matcher.find();) {
			String variableName = matcher.group(1);
			// A placeholder inside the value of the same name is kept as it is, so a variable that
			// refers to itself, directly or through others, ends the loop.
			if (tails.containsKey(variableName) && text.length() - matcher.end() >= tails.get(variableName)) {
				continue;
			}
			// Records how many characters follow this placeholder. For example, if "[[a]]!" has a
			// resolving to "x[[a]]", the tail is first 1; in the rewritten "x[[a]]!" the inner
			// [[a]] also has a tail of 1, so it is skipped. A null value becomes empty, and an
			// unknown name throws.
			tails.put(variableName, text.length() - matcher.end());
			text = new StringBuilder().append(text.substring(0, matcher.start(1) - 2))
					.append(StringUtils.defaultString(getVariableValue(variableContext, variableName)))
					.append(text.substring(matcher.end(1) + 2)).toString();

			// A new matcher scans the rewritten text from its beginning.
			matcher = variablePattern.matcher(text);
		}

		return text;
	}

	public String getVariableValue(VariableContext variableContext, String variableName)
			throws VariableNotFoundException {
		// The first provider in the list that accepts the name wins; later providers are never
		// asked.
		for (VariableProvider provider : variableProviders) {
			if (provider.canProvide(variableContext, variableName)) {
				return provider.getValue(variableContext, variableName);
			}
		}

		throw new VariableNotFoundException(variableName, variableContext.getPropertyName());
	}

	public Map<String, String> getVariables() {
		Map<String, String> variables = new LinkedHashMap<>();
		// putAll lets later providers overwrite earlier ones on shared names, the reverse of the
		// first-wins rule in getVariableValue.
		variableProviders.stream().map(VariableProvider::getVariables).forEach(variables::putAll);
		return variables;
	}
}
