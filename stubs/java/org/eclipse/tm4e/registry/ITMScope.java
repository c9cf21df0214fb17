// Stand-in for org.eclipse.tm4e (TextMate support), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.tm4e.registry;

public interface ITMScope {
	String getName();

	static ITMScope parse(String scopeName) {
		return () -> scopeName;
	}
}
