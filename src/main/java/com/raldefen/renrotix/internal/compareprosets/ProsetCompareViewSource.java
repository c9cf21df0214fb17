/*
 * Classifies entities by origin as org-local, packaged, or both, and isMatches tests an entity
 * name against the org's namespace.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.common.sfdc.internal.MetadataUtils;

public enum ProsetCompareViewSource {
	org_local, 
	packaged, 
	both;

	public boolean isLocal() {
		if(this == org_local) {
			return true;
		}
		return false;
	}
	
	public boolean isPackaged() {
		if(this == packaged) {
			return true;
		}
		return false;
	}
	
	public boolean isBoth() {
		if(this == both) {
			return true;
		}
		return false;
	}

	/**
	 * both accepts everything. Otherwise the namespace parsed from entityName decides whether the
	 * entity is org-local, and packaged inverts that result.
	 */
	public boolean isMatches(String orgNamespace, String entityName) {
		if(isBoth()) {
			return true;
		}
		
		boolean orgLocal = MetadataUtils.isOrgLocal(orgNamespace, MetadataUtils.getNamespaceFromName(entityName));
		return isLocal()?orgLocal:!orgLocal;
	}
}
