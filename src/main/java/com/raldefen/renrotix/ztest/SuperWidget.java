package com.raldefen.renrotix.ztest;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of the GEF test view: a named, indexed widget holding child widgets.
 */
public class SuperWidget {

	private String name;
	private int index;
	private final List<SuperWidget> children = new ArrayList<>();

	public SuperWidget(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public List<SuperWidget> getChildren() {
		return children;
	}

	/**
	 * Replaces the children with 35 numbered SubWidgets, five rows of the view's seven columns.
	 */
	public void createDummyModel() {
		children.clear();
		for (int i = 0; i < 35; i++) {
			SubWidget child = new SubWidget("Widget " + (i + 1));
			child.setIndex(i);
			children.add(child);
		}
	}
}
