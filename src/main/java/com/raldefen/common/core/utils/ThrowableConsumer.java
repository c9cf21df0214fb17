/*
 * A consumer of one value whose accept may throw any Throwable, checked ones included.
 */
package com.raldefen.common.core.utils;

@FunctionalInterface
public interface ThrowableConsumer<T> {
	void accept(T t) throws Throwable;
}
