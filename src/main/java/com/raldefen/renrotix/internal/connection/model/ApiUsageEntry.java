/*
 * Counts API calls of one type on one date, and can serve as a tree node through ChildrenProvider.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.model.ChildrenProvider;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class ApiUsageEntry implements ChildrenProvider<ApiUsageEntry> {
	private LocalDate date;
	private Long count;
	private String type;
	/**
	 * Transient, so a serialized entry carries only its date, count and type.
	 */
	private transient List<ApiUsageEntry> children = new ArrayList<>();

	public ApiUsageEntry() {
	}

	public ApiUsageEntry(LocalDate date, String type, Long count) {
		this.date = date;
		this.type = type;
		this.count = count;
	}

	public LocalDate getDate() {
		return date;
	}

	public Long getCount() {
		return count;
	}

	/**
	 * ConnectionStats adds to this value with getCount() + by, which needs a non-null count; the
	 * no-argument constructor leaves count null.
	 */
	public ApiUsageEntry setCount(Long count) {
		this.count = count;
		return this;
	}

	public String getType() {
		return type;
	}

	public ApiUsageEntry setChildren(List<ApiUsageEntry> children) {
		this.children = children;
		return this;
	}

	@Override
	public List<ApiUsageEntry> getChildren() {
		return children;
	}
}
