/*
 * Models one node in a tree of metadata. Each node holds child nodes and a list of metadata
 * resources, links back to its parent, and carries the connection it belongs to, which it hands
 * out as a ConnectionProvider. The add overloads append children and components, but the parent
 * link is set separately through setParent. After the tree is built, calculateCumulativeCount
 * walks it and stores each node's total number of descendants. Equality, hashing and ordering all
 * go by the full file name alone.
 */
package com.raldefen.renrotix.internal.connection.metadata.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;

public class MetadataContainer implements Comparable<MetadataContainer>, ConnectionProvider {
	private boolean rootFolder;
	private boolean folder;
	private String fileName;
	private String fullFileName;
	private List<MetadataContainer> children = new ArrayList<>();
	private MetadataContainer parent;
	private List<MetadataResource> components = new ArrayList<>();
	/**
	 * Stays zero until calculateCumulativeCount or setCumulativeChildrenCount runs, and adding
	 * children later does not update it.
	 */
	private int cumulativeChildrenCount = 0;
	private Connection conn;

	public boolean isRootFolder() {
		return rootFolder;
	}

	public MetadataContainer setRootFolder(boolean rootFolder) {
		this.rootFolder = rootFolder;
		return this;
	}

	public boolean isFolder() {
		return folder;
	}

	public MetadataContainer setFolder(boolean folder) {
		this.folder = folder;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public MetadataContainer setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public List<MetadataContainer> getChildren() {
		return children;
	}

	public MetadataContainer setChildren(List<MetadataContainer> children) {
		this.children = children;
		return this;
	}

	public MetadataContainer getParent() {
		return parent;
	}

	public MetadataContainer setParent(MetadataContainer parent) {
		this.parent = parent;
		return this;
	}

	public List<MetadataResource> getComponents() {
		return components;
	}

	public MetadataContainer setComponents(List<MetadataResource> components) {
		this.components = components;
		return this;
	}

	public String getFullFileName() {
		return fullFileName;
	}

	public MetadataContainer setFullFileName(String fullFileName) {
		this.fullFileName = fullFileName;
		return this;
	}

	/**
	 * Does not set the child's parent, so callers that rely on getParent must also call setParent
	 * on the child.
	 */
	public MetadataContainer add(MetadataContainer cont) {
		children.add(cont);
		return this;
	}

	public MetadataContainer add(MetadataResource comp) {
		components.add(comp);
		return this;
	}

	@Override
	public int compareTo(MetadataContainer o) {
		// Orders by full file name only, the same key that equals and hashCode use.
		return TypeUtils.compare(getFullFileName(), o.getFullFileName());
	}

	public int getCumulativeChildrenCount() {
		return cumulativeChildrenCount;
	}

	public MetadataContainer setCumulativeChildrenCount(int cumulativeChildrenCount) {
		this.cumulativeChildrenCount = cumulativeChildrenCount;
		return this;
	}

	/**
	 * Counts every descendant, not just direct children, and stores each visited node's own
	 * subtotal on the way. For example, a node with two children, one of which has three children,
	 * gets 2 + 3 = 5. The recursion goes as deep as the tree.
	 */
	public int calculateCumulativeCount() {
		cumulativeChildrenCount = children.size();
		for (MetadataContainer child : children) {
			cumulativeChildrenCount += child.calculateCumulativeCount();
		}
		return cumulativeChildrenCount;
	}

	public Connection getConn() {
		return conn;
	}

	public MetadataContainer setConn(Connection conn) {
		this.conn = conn;
		return this;
	}

	@Override
	public Connection getConnection() {
		// Returns the same field as getConn, through the ConnectionProvider interface.
		return conn;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only fullFileName to stay in step with equals, so changing that name while the
		// node sits in a hash set or map leaves it under the old bucket.
		result = prime * result + ((fullFileName == null) ? 0 : fullFileName.hashCode());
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
		MetadataContainer other = (MetadataContainer) obj;
		if (fullFileName == null) {
			if (other.fullFileName != null)
				return false;
		} else if (!fullFileName.equals(other.fullFileName))
			return false;
		return true;
	}
}
