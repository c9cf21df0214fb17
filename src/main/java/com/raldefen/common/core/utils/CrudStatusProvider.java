package com.raldefen.common.core.utils;

import java.util.List;

/**
 * A row whose create, update and delete state and errors can be shown in a grid.
 */
public interface CrudStatusProvider {
	boolean isNew();

	boolean isUpdated(String field);

	boolean isDeleted();

	boolean isErrored();

	List<String> getErrors();
}
