package com.raldefen.common.core.model;

import java.util.List;

/**
 * A tree node that knows its children.
 */
public interface ChildrenProvider<T> {
	List<T> getChildren();
}
