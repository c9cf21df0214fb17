package com.raldefen.common.core.model;

/**
 * A {@link Pair} whose right value can be filled in later.
 */
public class MutablePair<L, R> extends Pair<L, R> {

	public MutablePair(L left, R right) {
		super(left, right);
	}

	public void setRight(R right) {
		this.right = right;
	}
}
