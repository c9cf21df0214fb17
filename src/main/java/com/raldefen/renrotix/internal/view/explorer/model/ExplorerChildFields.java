/*
 * "Children" group node under an ExplorerObject. It builds one ExplorerChildField per child
 * relationship in the object's details. Its label counts those relationships as standard or
 * custom.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerChildFields extends ExplorerBase {
	private ExplorerObject object;

	public ExplorerChildFields(ExplorerObject parent) {
		super(parent, null);
		this.object = parent;
	}

	/**
	 * A relationship name ending in "__r" counts as custom; every other name, null included,
	 * counts as standard. For example, "Contacts", "Orders__r" and null give standard 2 and custom
	 * 1, shown as " [std: 2, ctm: 1]" in the short style.
	 */
	@Override
	public StyledString getLabelInternal() {
		int custom = 0;
		int standard = 0;

		for (ChildField fld : object.getDetails().getChildRelationships()) {
			if(fld.getRelationshipName() != null && fld.getRelationshipName().endsWith("__r")) {
				custom++;
			} else {
				standard++;
			}
		}

		StyledString string = new StyledString();
		string.append("Children");

		ExplorerView.StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
		if(!statsStyle.isNone()) {
			String stats = null;
			if(statsStyle.isLong()) {
				stats = " [standard: " + standard + ", custom: " + custom + "]";
			} else {
				stats = " [std: " + standard + ", ctm: " + custom + "]";
			}
			string.append(stats, StyledString.QUALIFIER_STYLER);
		}

		return string;
	}

	/**
	 * Children are first ordered by getSortKey. Because isSortChildrenAfterLoading is not
	 * overridden, handleLoadingSuccess then sorts them again by label through compareTo.
	 */
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		List<ExplorerBase> children = (List) object.getDetails().getChildRelationships().stream()
				.map(fld -> new ExplorerChildField(this, fld))
				.sorted(TypeUtils.compare(o -> o.getSortKey()))
				.collect(Collectors.toList());

		return children;
	}

	@Override
	protected String getImageId() {
		return "icons2/subtypes.png;icons2/subtypes_dark.png";
	}

	/**
	 * Takes the nesting flag from the owning object.
	 */
	public boolean isSubLevel() {
		return object.isSubLevel();
	}

	public String toString() {
		return "ExplorerChildFields [" + conn.getName() + "/" + object.getSobject().getName() + "]";
	}

	public ExplorerObject getObject() {
		return object;
	}
}
