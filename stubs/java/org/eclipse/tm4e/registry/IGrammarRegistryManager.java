// Stand-in for org.eclipse.tm4e (TextMate support), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.tm4e.registry;

import org.eclipse.tm4e.core.grammar.IGrammar;

public interface IGrammarRegistryManager {
	/** Returns the grammar of the scope, or null when there is none. */
	IGrammar getGrammarForScope(ITMScope scope);
}
