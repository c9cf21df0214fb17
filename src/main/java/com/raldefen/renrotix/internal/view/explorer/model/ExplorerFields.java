/*
 * "Fields" folder node under an object node. Its label adds counts of standard and custom fields
 * from the object's details, in a long or short form set by the stats preference. Loading creates
 * one ExplorerField per field of the object. Each field node inherits the object's parent prefix
 * and is fetched immediately, so its picklist values are ready before the folder is shown.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerFields extends ExplorerBase {

	private ExplorerObject object;

	public ExplorerFields(ExplorerObject object) {
		super(object, null);
		this.object = object;
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString styledLabel = new StyledString();
		styledLabel.append("Fields");

		ExplorerView.StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
		if (!statsStyle.isNone()) {
			// Stats are read only when the object can be searched. Otherwise getDetails is not
			// called and the label stays "Fields".
			if (object.canSearchInside()) {
				SobjectDetails details = object.getDetails();

				if (statsStyle.isLong()) {
					styledLabel.append(" [standard: " + details.getStats().getStandardFields() + "  custom_data: "
							+ details.getStats().getCustomFields() + "]", StyledString.QUALIFIER_STYLER);
				} else {
					styledLabel.append(" [std: " + details.getStats().getStandardFields() + "  ctm: "
							+ details.getStats().getCustomFields() + "]", StyledString.QUALIFIER_STYLER);
				}
			}
		}

		return styledLabel;
	}

	@Override
	public String getImageId() {
		return "icons2/codeAssistantField.png";
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		try {
			return object.getDetails().getFields().stream()
			.map(fld -> {
				// The object's parent prefix is passed on, so fields under a related object get
				// qualified names.
				ExplorerField field = new ExplorerField(this, fld)
						.setParentPrefix(object.getParentPrefix());
				// Each field is fetched eagerly while the list is built.
				field.fetchDetails(monitor);
				return field;
			})
			.collect(Collectors.toList());
			
		} catch(ConcurrentModificationException e) {
			// fields list changed while iterating; retry
			return loadDetails(monitor);
		}
	}

	public boolean isSubLevel() {
		return object.isSubLevel();
	}

	public ExplorerObject getObject() {
		return object;
	}
}
