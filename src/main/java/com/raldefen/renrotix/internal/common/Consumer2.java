/*
 * A functional interface that consumes two values of independent types and returns nothing.
 */
package com.raldefen.renrotix.internal.common;

@FunctionalInterface
public interface Consumer2<P1, P2> {
	void accept(P1 p1, P2 p2);
}
