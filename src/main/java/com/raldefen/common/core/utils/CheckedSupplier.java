package com.raldefen.common.core.utils;

/**
 * A Supplier whose body may throw checked exceptions.
 */
@FunctionalInterface
public interface CheckedSupplier<T> {
	T get() throws Exception;
}
