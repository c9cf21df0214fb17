/*
 * Describes one saved filter set for metadata components: which metadata types to include, and
 * whether org-local components, other namespaces or meta XML files are shown. isMatchesFilters
 * decides whether a component is visible by namespace, and isIncluded decides whether it is
 * visible by type. Namespace checks compare lower-cased values through a cache that is not
 * serialized and is cleared whenever the namespace list is replaced.
 */
package com.raldefen.renrotix.internal.metadatacomponents.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MetadataFilters implements JsonSerializable {

	/**
	 * Each new instance gets a random id and the current time as createdAt. Org-local components
	 * are shown by default, and eight types are preselected.
	 */
	private String internalId = Utils.randomUuid();
	private String name;
	private ZonedDateTime createdAt = ZonedDateTime.now();
	private boolean showOrgLocal = true;
	private boolean showNamespaced;
	private List<String> namespaces = new ArrayList<>();
	private boolean showMetaXmls;
	private List<MetadataType> metadataTypes = Dtils.listOf(new MetadataType[]{MetadataType.ApexClass, MetadataType.ApexTrigger, MetadataType.ApexPage, MetadataType.ApexComponent, MetadataType.Layout, MetadataType.Flow, MetadataType.Workflow, MetadataType.CustomObject});
	/**
	 * Rebuilt from namespaces on demand. Editing the list returned by getNamespaces in place does
	 * not clear it; only setNamespaces does.
	 */
	private transient List<String> namespacesLowerCase;

	public boolean isShowOrgLocal() {
		return showOrgLocal;
	}

	public MetadataFilters setShowOrgLocal(boolean showOrgLocal) {
		this.showOrgLocal = showOrgLocal;
		return this;
	}

	public List<String> getNamespaces() {
		return namespaces;
	}

	public MetadataFilters setNamespaces(List<String> packages) {
		this.namespaces = packages;
		this.namespacesLowerCase = null;
		return this;
	}

	public boolean isShowMetaXmls() {
		return showMetaXmls;
	}

	public MetadataFilters setShowMetaXmls(boolean showMetaXml) {
		this.showMetaXmls = showMetaXml;
		return this;
	}

	public boolean isShowNamespaced() {
		return showNamespaced;
	}

	public MetadataFilters setShowNamespaced(boolean showNamespaces) {
		this.showNamespaced = showNamespaces;
		return this;
	}

	public List<MetadataType> getMetadataTypes() {
		return metadataTypes;
	}

	public MetadataFilters setMetadataTypes(List<MetadataType> metadataTypes) {
		this.metadataTypes = metadataTypes;
		return this;
	}

	public List<String> getNamespacesLowerCase() {
		if(namespacesLowerCase == null) {
			namespacesLowerCase = Dtils.mapValues(namespaces, val -> val.toLowerCase());
		}
		return namespacesLowerCase;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public MetadataFilters setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}

	public String getName() {
		return name;
	}

	public MetadataFilters setName(String name) {
		this.name = name;
		return this;
	}

	public boolean isMatchesFilters(String orgLocalNamespace, MetadataResource comp) {
		
		String cmpNamespace = StringUtils.lowerCase(comp.getNamespace());
		// A component counts as org-local when its namespace is blank or equals orgLocalNamespace
		// ignoring case, e.g. "ABC" against "abc"; such components depend only on showOrgLocal.
		boolean orgLocal = Dtils.isBlank(cmpNamespace) || Dtils.equalsIgnoreCase(cmpNamespace, orgLocalNamespace);

		if(orgLocal) {
			return isShowOrgLocal();
		}
		
		if(!orgLocal) {
			// An empty namespace list admits every namespace. Otherwise the lowered component
			// namespace must be in the lowered list, so a component in "Pkg" matches a saved
			// "PKG".
			if(isShowNamespaced() && (getNamespacesLowerCase().isEmpty() || getNamespacesLowerCase().contains(cmpNamespace))) {
				return true;
			}
		}
		return false;
	}

	public boolean isIncluded(MetadataType type) {
		return getMetadataTypes().contains(type);
	}
}
