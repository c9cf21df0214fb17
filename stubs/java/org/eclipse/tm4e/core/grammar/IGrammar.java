// Stand-in for org.eclipse.tm4e (TextMate support), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.tm4e.core.grammar;

/** A grammar, known here only by its scope name (e.g. "source.sql"). */
public interface IGrammar {
	String getScopeName();
}
