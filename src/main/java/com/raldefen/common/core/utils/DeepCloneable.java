package com.raldefen.common.core.utils;

/**
 * Objects that can return an independent copy of themselves.
 */
public interface DeepCloneable<T> {
	T deepClone();
}
