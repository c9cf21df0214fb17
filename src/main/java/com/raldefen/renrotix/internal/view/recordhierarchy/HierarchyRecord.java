package com.raldefen.renrotix.internal.view.recordhierarchy;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node of a record hierarchy (records linked by a self lookup such as Account.ParentId): the
 * record id, its parent's id (null at the top), the queried record and the child nodes. Nodes are
 * equal when their ids are equal, so a node built from an id alone finds the node in a tree.
 */
public class HierarchyRecord implements ChildrenProvider<HierarchyRecord> {
	private final String id;
	private final String parentId;
	private SfdcRecord record;
	private HierarchyRecord parent;
	private final List<HierarchyRecord> children = new ArrayList<>();

	public HierarchyRecord(String id, String parentId) {
		this.id = id;
		this.parentId = parentId;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public SfdcRecord getRecord() {
		return record;
	}

	public void setRecord(SfdcRecord record) {
		this.record = record;
	}

	public HierarchyRecord getParent() {
		return parent;
	}

	public void setParent(HierarchyRecord parent) {
		this.parent = parent;
	}

	@Override
	public List<HierarchyRecord> getChildren() {
		return children;
	}

	public void addChild(HierarchyRecord child) {
		children.add(child);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(id, ((HierarchyRecord) obj).id);
	}
}
