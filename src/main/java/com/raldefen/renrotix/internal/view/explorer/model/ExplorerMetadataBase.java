/*
 * Base explorer tree node for a metadata file or folder under a connection. It keeps the path with
 * normalized separators, the path's last segment as the display name, and a lower-cased
 * connection-plus-path key that drives equality. Subclasses call loadMetadataList from their own
 * loadDetails. It turns a workspace-handler listing into child nodes, skipping ignored names,
 * preference-filter mismatches and duplicates. The label shows the name plus a loading marker or
 * the number of loaded children.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.internal.view.explorer.MetadataWorkspaceHandler;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public abstract class ExplorerMetadataBase extends ExplorerBase {

	/**
	 * Matched case-insensitively against the last path segment of each listed resource; a match is
	 * skipped in loadMetadataList.
	 */
	protected static final List<String> IGNORED_FILES = Dtils.listOf("package.xml", ".DS_Store");

	private String name;
	private String fileName;
	/**
	 * Lower-cased "connId/fileName", so equality ignores case; for example connection "c1" with
	 * "Classes/Foo.cls" gives "c1/classes/foo.cls".
	 */
	private String equalsId;

	/**
	 * connId is read after the super constructor has run; a null fileName gives a null name and a
	 * key ending in "/null".
	 */
	public ExplorerMetadataBase(ExplorerBase orgsOrSobject, String fileName) {
		super(orgsOrSobject, Dtils.normalizeFileSeparator(fileName));
		this.fileName = Dtils.normalizeFileSeparator(fileName);
		// Last path segment only, for example "classes/Foo.cls" gives "Foo.cls".
		this.name = fileName == null ? null : new File(fileName).getName();
		this.equalsId = (connId + "/" + fileName).toLowerCase();
	}

	public String getName() {
		return this.name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (equalsId == null ? 0 : equalsId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match, so a file node and a folder node with the same path are never equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ExplorerMetadataBase other = (ExplorerMetadataBase) obj;
		return equalsId.equals(other.equalsId);
	}

	/**
	 * Dedupes by display name, so the first entry with a given name wins; the list keeps insertion
	 * order and the map mirrors it.
	 */
	protected void addChild(List<ExplorerBase> children, Map<String, ExplorerBase> childrenMap, ExplorerMetadataBase entry) {
		if (childrenMap.containsKey(entry.getName())) return;
		children.add(entry);
		childrenMap.put(entry.getName(), entry);
	}

	/**
	 * Direct children plus every descendant, found recursively; each child is cast to
	 * ExplorerMetadataBase. For example, two children where one has three leaf children gives 2 +
	 * 3 = 5.
	 */
	@Override
	public int getChildrenSizeDeep() {
		int cumulativeChildrenCount = getChildrenWithoutCheck().size();

		for (ExplorerBase child : getChildrenWithoutCheck()) {
			cumulativeChildrenCount += ((ExplorerMetadataBase) child).getChildrenSizeDeep();
		}

		return cumulativeChildrenCount;
	}

	@Override
	public String toString() {
		return getConnection().getName() + "/" + fileName;
	}

	public int compareTo(ExplorerMetadataBase o) {
		return TypeUtils.compare(this.name, o.name);
	}

	public boolean isFolder() {
		return this instanceof ExplorerMetadataContainer;
	}

	public boolean isFile() {
		return this instanceof ExplorerMetadataFile;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * While loading the name gets "[Loading...]". Once children are loaded and the stats style is
	 * not none, it gets the direct child count, as in "classes [12]". Nothing is appended while
	 * children are still null.
	 */
	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString(getName());

		if (isLoading()) {
			string.append(" [Loading...]", StyledString.QUALIFIER_STYLER);
		} else if (getChildrenWithoutCheck() != null) {
			if (!Preferences.getExplorerStatsStyle().isNone()) {
				string.append(" [" + getChildrenWithoutCheck().size() + "]", StyledString.QUALIFIER_STYLER);
			}
		}
		return string;
	}

	public String getWorkspaceFile() {
		return conn.getConnection().getMetadataWorkspaceHandler().getWorkspaceFile(getFileName());
	}

	protected MetadataWorkspaceHandler getHandler() {
		return conn.getConnection().getMetadataWorkspaceHandler();
	}

	protected List<ExplorerBase> loadMetadataList(List<MetadataListReq> reqs, IProgressMonitor monitor) {
		List<ExplorerBase> children = new ArrayList<ExplorerBase>();
		Map<String, ExplorerBase> childrenMap = new StringMap();

		MetadataListResult result = getHandler().getMetadataList(reqs, isForceRefresh(), false);

		MetadataFilters filters = Preferences.getExplorerMetadataSettings();
		String orgLocalNamespace = conn.getOrgNamespace();
		for (MetadataResource res : result.getComponents()) {
			// On cancel the nodes collected so far are returned rather than an empty list.
			if (monitor.isCanceled()) return children;

			if (res.getType().isChild()) continue;
			if (Dtils.containsIgnoreCase(IGNORED_FILES, new File(res.getFileName()).getName())) continue;

			if(childrenMap.containsKey(res.getFileName())) continue;
			
			if (!filters.isMatchesFilters(orgLocalNamespace, res)) continue;
			
			if (res.getType().isAura()) {
				addChild(children, childrenMap, new ExplorerMetadataAuraFolder(this, res.getFileName()));
			} else {
				addChild(children, childrenMap, new ExplorerMetadataFile(this, res.getFileName()));
			}
			if (filters.isShowMetaXmls() && res.getType().isHasMetaXml()) {
				addChild(children, childrenMap, new ExplorerMetadataMetaXmlFile(this, res.getFileName() + "-meta.xml"));
			}
		}
		return children;
	}

	/**
	 * Default is null; subclasses that map to a listing request override it.
	 */
	public List<MetadataListReq> getMetadataListReqs() {
		return null;
	}

}
