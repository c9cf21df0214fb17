/*
 * Combo box of schema report profiles: the standard profiles from SchemaReportService come first,
 * then saved profiles, then a "Manage Profiles" entry. Choosing that entry opens the management
 * dialog and reloads the items once the dialog closes.
 */
package com.raldefen.renrotix.internal.schemareport2;

import com.raldefen.renrotix.internal.common.widgets.RfeComboViewer;
import com.raldefen.renrotix.internal.schemareport2.model.SchemaReportProfile;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ComboSchemaReportProfiles extends RfeComboViewer<SchemaReportProfile> {

	private SchemaReportService service = SchemaReportService.instance;

	public ComboSchemaReportProfiles(Composite parent) {
		super(parent, null, null);
		setItems(getProfiles());
		setSelectionListener(sel -> handleSelection(sel));
	}

	private List<SchemaReportProfile> getProfiles() {
		List<SchemaReportProfile> profiles = new ArrayList<>();
		profiles.addAll(service.getStandardProfiles());
		List<SchemaReportProfile> customProfiles = service.getProfiles();
		if (!customProfiles.isEmpty()) {
			// Separators are plain profiles named with dashes; the one before the saved profiles
			// is added only when there are any.
			profiles.add(new SchemaReportProfile("----------"));
			profiles.addAll(customProfiles);
		}
		profiles.add(new SchemaReportProfile("----------"));
		profiles.add(new SchemaReportProfile("Manage Profiles"));
		return profiles;
	}

	private boolean handleSelection(SchemaReportProfile sel) {
		if (sel == null)
			return true;
		// Picking the management entry returns false after the items are reloaded; any other pick,
		// or null, returns true.
		if (sel.name.equalsIgnoreCase("Manage Profiles")) {
			new SchemaReportManageProfilesDialog(Utils.getMainShell()).open();
			setItems(getProfiles());
			return false;
		}
		return true;
	}

}
