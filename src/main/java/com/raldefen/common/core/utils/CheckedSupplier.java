package com.raldefen.common.core.utils;

/**
 * A Supplier whose body may throw any exception.
 */
@FunctionalInterface
public interface CheckedSupplier<T> {
	T get() throws Throwable;
}
