/*
 * A function from T to R whose apply may throw any Throwable.
 */
package com.raldefen.common.core.utils;

@FunctionalInterface
public interface ThrowableFunction<T, R> {
	R apply(T t) throws Throwable;
}
