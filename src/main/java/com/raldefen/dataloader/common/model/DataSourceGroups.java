/*
 * Fixed, unmodifiable lists of DataSourceType values, built once when the class loads.
 */
package com.raldefen.dataloader.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Source type lists that DataloadType uses for its valid inputs and outputs.
 */
public class DataSourceGroups {
	public static final List<DataSourceType> allTypes = Collections.unmodifiableList(Arrays.asList(DataSourceType.values()));
	/**
	 * Keeps the declaration order of allTypes and drops each type whose isSfdc is true.
	 */
	public static final List<DataSourceType> allTypesButSfdc = Collections.unmodifiableList(
			allTypes.stream().filter(type -> !type.isSfdc()).collect(Collectors.toList()));
	public static final List<DataSourceType> onlySfdc = Collections.singletonList(DataSourceType.sfdc);
	public static final List<DataSourceType> onlyFile = Collections.singletonList(DataSourceType.file);
	public static final List<DataSourceType> none = Collections.emptyList();

	/**
	 * Only static lists are held, so no instance is made.
	 */
	private DataSourceGroups() {
	}
}
