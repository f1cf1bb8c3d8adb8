/*
 * Tests DefaultVariableProvider alone and VariableManagerImpl with providers bound to it.
 * Placeholders are written [[name]]. The manager collects their names, asks its providers in the
 * order they were added, and expands placeholders found inside values. It throws
 * VariableNotFoundException naming the variable and the context's text when no provider can supply
 * one. The default provider is initialised and then added in @BeforeEach, so the manager always
 * asks it first.
 */
package io.toro.coder.httpclient.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VariablesTest {

	private final DefaultVariableProvider provider = new DefaultVariableProvider();
	private final VariableManagerImpl manager = new VariableManagerImpl();
	/**
	 * The context's text, here "url", appears in the not-found message, as the "body" context
	 * shows further down.
	 */
	private final VariableContext context = new VariableContext("url");

	@BeforeEach
	void activate() {
		provider.init();
		manager.addVariableProvider(provider);
	}

	/**
	 * Builds a provider backed by a map: canProvide is a key lookup, so name case matters, and
	 * getVariables returns the map itself.
	 */
	private static VariableProvider fixed(Map<String, String> values) {
		return new VariableProvider() {
			@Override
			public boolean canProvide(VariableContext variableContext, String variableName) {
				return values.containsKey(variableName);
			}

			@Override
			public String getValue(VariableContext variableContext, String variableName) {
				return values.get(variableName);
			}

			@Override
			public Map<String, String> getVariables() {
				return values;
			}
		};
	}

	@Test
	void providesAValueForEachVariableInAnyCase() {
		Map<String, String> variables = provider.getVariables();
		// The default provider offers 43 variables, and each one is recognised in upper case as
		// well and has a non-null value.
		assertEquals(43, variables.size());
		for (String name : variables.keySet()) {
			assertTrue(provider.canProvide(context, name.toUpperCase()), name);
			assertNotNull(provider.getValue(context, name), name);
		}
		// UUID.fromString throws on a malformed value, so the call itself is the check, made here
		// with a mixed-case name.
		UUID.fromString(provider.getValue(context, "uUiD"));
		assertTrue(provider.getValue(context, "VERSION").matches("\\d\\.\\d\\.\\d"));
		// The value is expected to vary between calls, so it is sampled 100 times and each result
		// must be xml, json or yaml.
		for (int i = 0; i < 100; i++) {
			assertTrue(Set.of("xml", "json", "yaml").contains(provider.getValue(context, "markup")));
		}
		// An unknown name gets false and a null value, not an exception.
		assertFalse(provider.canProvide(context, "unknown"));
		assertNull(provider.getValue(context, "unknown"));
	}

	@Test
	void replacesPlaceholdersThroughTheBoundProviders() throws VariableNotFoundException {
		String text = "id=[[uuid]]&v=[[version]]&again=[[uuid]]";
		// Names come back in first-seen order without duplicates: uuid appears twice but is listed
		// once.
		assertEquals(List.of("uuid", "version"), new ArrayList<>(manager.getVariableNames(text)));
		String replaced = manager.replaceVariables(context, text);
		// Both uuid placeholders are replaced with 36-character values; the pattern does not
		// require the two to be equal.
		assertTrue(replaced.matches("id=[0-9a-f-]{36}&v=\\d\\.\\d\\.\\d&again=[0-9a-f-]{36}"), replaced);
		assertEquals(provider.getVariables(), manager.getVariables());
	}

	@Test
	void expandsPlaceholdersInValuesAndAsksTheFirstProviderThatCan() throws VariableNotFoundException {
		// The host value itself holds [[name]], which expands to "api" from this provider, since
		// it was added before the one giving "second".
		manager.addVariableProvider(fixed(Map.of("host", "[[name]].example.com", "name", "api")));
		manager.addVariableProvider(fixed(Map.of("name", "second", "uuid", "second")));

		assertEquals("http://api.example.com/", manager.replaceVariables(context, "http://[[host]]/"));
		// uuid still comes from the default provider, added first, rather than the "second" of the
		// later map.
		UUID.fromString(manager.replaceVariables(context, "[[uuid]]"));

		// Values that refer to themselves or to each other; the timeout makes an endless expansion
		// fail instead of hanging the run.
		manager.addVariableProvider(fixed(Map.of("self", "<[[self]]>", "ping", "[[pong]]", "pong", "[[ping]]")));
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			// Expected: [[self]] expands once to <[[self]]>, and [[ping]] goes through pong back
			// to the text [[ping]], where expansion stops.
			assertEquals("<[[self]]>", manager.replaceVariables(context, "[[self]]"));
			assertEquals("[[ping]]", manager.replaceVariables(context, "[[ping]]"));
		});
	}

	@Test
	void rejectsUnknownVariablesAndGivesBlankTextBack() throws VariableNotFoundException {
		// The message quotes both the missing name and the context text "body".
		VariableNotFoundException e = assertThrows(VariableNotFoundException.class,
				() -> manager.replaceVariables(new VariableContext("body"), "a [[missing]] b"));
		assertTrue(e.getMessage().contains("'missing'") && e.getMessage().contains("'body'"), e.getMessage());
		// Whitespace-only text comes back as it is, and null text gives null without an exception.
		assertEquals(" ", manager.replaceVariables(context, " "));
		assertNull(manager.replaceVariables(context, null));
	}
}
