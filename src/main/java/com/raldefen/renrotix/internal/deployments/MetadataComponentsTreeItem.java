/*
 * Holds one node of the metadata types tree: a label, an optional metadata type, an optional
 * folder name, a diff status, a loading flag and a child list. Identity rests on a random id
 * generated per instance, not on the label.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MetadataComponentsTreeItem implements ChildrenProvider<MetadataComponentsTreeItem>, UILabelProvider {
	/**
	 * equals and hashCode use only this id, so two items with the same label are still distinct
	 * nodes.
	 */
	private String id = Utils.randomUuid();
	private String label;
	private MetadataType type;
	private String folder; 
	/**
	 * getChildren hands out this live list and setChildren swaps the reference, so addChild always
	 * appends to whichever list is current.
	 */
	private List<MetadataComponentsTreeItem> children = new ArrayList<>();
	/**
	 * Null means no comparison was made, and the tree label then shows no suffix.
	 */
	private DiffStatus diffStatus;
	private boolean loading;
	
	public MetadataComponentsTreeItem(String label) {
		this.label = label;
	}
	
	public String getFolder() {
		return folder;
	}
	public MetadataComponentsTreeItem setFolder(String folder) {
		this.folder = folder;
		return this;
	}
	public String getLabel() {
		return label;
	}
	public MetadataComponentsTreeItem setLabel(String label) {
		this.label = label;
		return this;
	}
	public MetadataType getType() {
		return type;
	}
	public MetadataComponentsTreeItem setType(MetadataType type) {
		this.type = type;
		return this;
	}
	public void addChild(MetadataComponentsTreeItem item) {
		children.add(item);
	}
	
	@Override
	public List<MetadataComponentsTreeItem> getChildren() {
		return children;
	}
	
	public MetadataComponentsTreeItem setChildren(List<MetadataComponentsTreeItem> children) {
		this.children = children;
		return this;
	}
	@Override
	public String getUILabel() {
		return label;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetadataComponentsTreeItem other = (MetadataComponentsTreeItem) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	/**
	 * Falls back to the label when no type is set, as for plain entries from the supported types
	 * list.
	 */
	public String getEffectiveType() {
		return type == null ? label : type.name();
	}

	public DiffStatus getDiffStatus() {
		return diffStatus;
	}

	public MetadataComponentsTreeItem setDiffStatus(DiffStatus diffStatus) {
		this.diffStatus = diffStatus;
		return this;
	}

	public boolean isLoading() {
		return loading;
	}

	public MetadataComponentsTreeItem setLoading(boolean loading) {
		this.loading = loading;
		return this;
	}
	
	public boolean isFolder() {
		if(folder != null)  return true;
		
		return false;
	}
	
	/**
	 * True only for the type node itself: an item that already names a folder returns false even
	 * when its type is foldered.
	 */
	public boolean isFolderedType() {
		if(type != null && type.isFolderedType() && folder == null)  return true;
		
		return false;
	}
}
