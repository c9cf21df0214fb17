// Stand-in for org.eclipse.tm4e (TextMate support), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.tm4e.registry;

import org.eclipse.tm4e.core.grammar.IGrammar;

/** No TextMate files are loaded: every named scope gets a grammar carrying just its scope name. */
public class TMEclipseRegistryPlugin {
	private static final IGrammarRegistryManager MANAGER = scope -> {
		String name = scope == null ? null : scope.getName();
		return name == null || name.isBlank() ? null : (IGrammar) () -> name;
	};

	public static IGrammarRegistryManager getGrammarRegistryManager() {
		return MANAGER;
	}
}
