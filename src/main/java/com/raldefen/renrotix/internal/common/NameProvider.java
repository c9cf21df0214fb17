/*
 * Supplies a display name on demand, so it can be given as a lambda.
 */
package com.raldefen.renrotix.internal.common;

@FunctionalInterface
public interface NameProvider {
	String getName();
}
