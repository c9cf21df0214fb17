/*
 * Groups an object's parent fields under a "Parents" node, with one ExplorerParentField child for
 * each parent field in the object's details. Each child receives the object's own parent prefix,
 * so nested relationships build dotted paths. The label counts custom against standard
 * relationships, in the long or short form chosen in preferences.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerParentFields extends ExplorerBase {
	private ExplorerObject object;
	
	public ExplorerParentFields(ExplorerObject parent) {
		super(parent, null);
		object = parent;
	}
	
	@Override
	public StyledString getLabelInternal() {
		StyledString styledLabel = new StyledString();
		int custom = 0;
		int standard = 0;

		// A relationship name ending in "__r" counts as custom, while a null name or any other
		// name counts as standard. For example, "Account", "Region__r" and null give standard 2,
		// custom 1.
		for (ParentField fld : object.getDetails().getParentFields()) {
			if (fld.getRelationshipName() != null 
				&& fld.getRelationshipName().endsWith("__r")) 
				custom++; 
			else
				standard++;
		}
		
		styledLabel.append("Parents");
		ExplorerView.StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
		
		// The counts are computed even when the stats style is none, but then they are not shown.
		if (!statsStyle.isNone()) {
			String stats=null;
			
			if (statsStyle.isLong())
				stats = " [standard: " + standard + ", custom: " + custom + "]";
			else
				stats = " [std: " + standard + ", ctm: " + custom + "]";
					
			styledLabel.append(stats, StyledString.QUALIFIER_STYLER);
		}
		
		return styledLabel;
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// Passing the object's prefix lets each child extend it when it loads its own target
		// object.
		return object.getDetails().getParentFields().stream().map((fld) -> {
			return new ExplorerParentField(this, fld)
				.setParentPrefix(object.getParentPrefix());
			}).collect(Collectors.toList());
	}

	@Override
	protected String getImageId() {
		return "icons2/supertypes.png;icons2/supertypes_dark.png";
	}
	
	public boolean isSubLevel() {
		return object.isSubLevel();
	}

	@Override
	public String toString() {
		return "ExplorerParentFields [" + conn.getName() + "/" + object.getSobject().getName() + "]";
	}
	
	public ExplorerObject getObject() {
		return object;
	}

}
