package com.raldefen.renrotix.internal.connection.model.query;

/**
 * A result column: its name, the text width of the value it was built from, and whether it holds
 * a nested child RecordGroup.
 */
public class Column {
	private final String name;
	private final int width;
	private final boolean child;

	public Column(String name, int width) {
		this(name, width, false);
	}

	public Column(String name, int width, boolean child) {
		this.name = name;
		this.width = width;
		this.child = child;
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public boolean isChild() {
		return child;
	}
}
