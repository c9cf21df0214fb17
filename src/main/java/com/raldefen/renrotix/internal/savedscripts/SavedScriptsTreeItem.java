/*
 * Builds an in-memory folder tree in which each node holds one path segment, its parent and its
 * child nodes, and works out its full slash-separated path by walking up to the root. Paths are
 * inserted one segment at a time, reusing existing children by a case-insensitive name match. A
 * blank path goes under a "<blank>" node.
 */
package com.raldefen.renrotix.internal.savedscripts;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SavedScriptsTreeItem implements ChildrenProvider<SavedScriptsTreeItem>, UILabelProvider {

	public String name;
	public SavedScriptsTreeItem parent;
	public List<SavedScriptsTreeItem> children = new ArrayList<>();

	public SavedScriptsTreeItem(SavedScriptsTreeItem parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	@Override
	public List<SavedScriptsTreeItem> getChildren() {
		return this.children;
	}

	/**
	 * For "a/b/c", this ensures child "a" and then calls a.add("b/c"), which in turn ensures "b"
	 * and adds "c" beneath it.
	 */
	public void add(String path) {
		if (Dtils.isBlank(path)) {
			path = "<blank>";
		}
		String[] parts = path.split("/");
		String name = parts[0];
		SavedScriptsTreeItem child = ensureChild(name);
		if (parts.length > 1) {
			child.add(Dtils.join(Arrays.asList(parts).subList(1, parts.length), "/"));
		}
	}

	private SavedScriptsTreeItem ensureChild(String name) {
		SavedScriptsTreeItem child = getChildByName(name);
		if (child == null) {
			child = new SavedScriptsTreeItem(this, name);
			children.add(child);
		}
		return child;
	}

	public SavedScriptsTreeItem getChildByName(String name) {
		for (SavedScriptsTreeItem child : children) {
			// Because of the case-insensitive match, "Sql" and "sql" share one node, which keeps
			// the spelling inserted first.
			if (child.name.toLowerCase().equals(name.toLowerCase())) {
				return child;
			}
		}
		return null;
	}

	@Override
	public String getUILabel() {
		return name;
	}

	/**
	 * The root gives "". Its child "a" gives "a", and a grandchild "b" gives "a/b". A "<blank>"
	 * node gives null, so selecting it maps to scripts without a folder.
	 */
	public String getFolder() {
		if (parent == null) {
			return "";
		}
		String parentFolder = parent.getFolder();
		String folder = Dtils.isBlank(parentFolder) ? name : parentFolder + "/" + name;
		return Dtils.equalsIgnoreCase(folder, "<blank>") ? null : folder;
	}

	/**
	 * Every entry is prefixed with this node's own name, so node "x" with child "y" yields ["x",
	 * "x/y"].
	 */
	public List<String> getFolderNamesFlat() {
		List<String> names = new ArrayList<>();
		names.add(name);
		for (SavedScriptsTreeItem child : children) {
			for (String childFolder : child.getFolderNamesFlat()) {
				names.add(name + "/" + childFolder);
			}
		}

		return names;
	}

	/**
	 * Recursive, so every level below this node ends up ordered by name.
	 */
	public void sortDeep() {
		children.sort(TypeUtils.compare(it -> it.name));
		for (SavedScriptsTreeItem child : children) {
			child.sortDeep();
		}
	}

	public String getName() {
		return this.name;
	}
}
