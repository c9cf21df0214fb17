/*
 * Holds two values, either possibly null, and compares pairs by their contents, so equal pairs
 * also give equal hash codes.
 */
package com.raldefen.common.core.model;

import java.util.Objects;

/**
 * Two values kept together.
 */
public class Pair<L, R> {

	/**
	 * Protected so MutablePair can replace right after construction.
	 */
	protected L left;
	protected R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}

	@Override
	public boolean equals(Object obj) {
		// Also true between a MutablePair and a Pair holding equal values; null gives false.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(left, other.left) && Objects.equals(right, other.right);
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
