/*
 * Shows the same object tabs as the object editor, but inline in a margin composite, with a tab
 * folder followed by a summary widget. The Docs tab is added on every license here and there is no
 * Overview tab; the other tabs follow the same license checks as the editor. The label of the last
 * selected tab is saved in preferences and selected again when a new instance builds its tabs.
 */
package com.raldefen.renrotix.ui.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.compareprosets.CompareProsetsWidget;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.objecteditor.FieldsWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ListViewsWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectDataTab;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectRecordCountWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectSummaryWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectTriggersWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectWorkflowRulesWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.PageLayoutsWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ParentChildFieldsWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.RecordTypesWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ValidationRulesWidget;
import com.raldefen.renrotix.internal.globalsearch.GlobalSearchWidget;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.reports.objectlimits.ObjectLimitsWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.swt.widgets.Composite;

public class ObjectInlineDetailsWidget extends RfeMarginComposite {

	/**
	 * Preference key holding the text of the last selected tab; every instance reads and writes
	 * the same key.
	 */
	private static final String SELECTED_TAB = "object.inlineDetails.selectedTab";

	private Connection conn;
	private String sobjName;
	private SobjectDetails object;

	public ObjectInlineDetailsWidget(Composite parent, Connection conn, SobjectDetails object) {
		super(parent);
		this.conn = conn;
		this.object = object;
		this.sobjName = object.getName();
		// The tab folder is created before the summary, so it comes first among this composite's
		// children.
		createTabs();
		new ObjectSummaryWidget(this, conn, object);
	}

	private void createTabs() {
		RfeTabFolder tab = new RfeTabFolder(this);
		// Each selection stores the chosen tab's text, for example "Data", for the next instance
		// to restore.
		tab.addSelectionListener(Utils.newSelectionListener(e -> {
			Preferences.setString(SELECTED_TAB, tab.getSelection().getText());
		}));

		tab.addTab("Docs", "icons2/web_app.png", new ObjectDocsWidget(tab, sobjName));

		tab.addTab("Fields", "icons2/codeAssistantField.png", new FieldsWidget(tab, conn, sobjName));

		tab.addTab("Parent/Child", "icons2/subtypes.png;icons2/subtypes_dark.png",
				new ParentChildFieldsWidget(tab, conn, sobjName));

		tab.addTab("Record Count", "icons2/show_empty_superglobals.png",
				new ObjectRecordCountWidget(tab, conn, sobjName));

		tab.addTab("Data", "icons2/DataTables.png", new ObjectDataTab(tab, conn, sobjName));

		if (LicenseLimits.instance.isPaid()) {
			tab.addTab("Search", "icons2/dataSchema.png", new GlobalSearchWidget(tab, conn, false, false,
					Dtils.listOf(conn.getSobjectSummary(sobjName)), false));
			tab.addTab("List Views", "icons2/listFiles.png", new ListViewsWidget(tab, conn, sobjName));
			tab.addTab("Object Limits", "icons2/abstractClass.png",
					new ObjectLimitsWidget(tab, conn, sobjName, false));
		}

		if (LicenseLimits.instance.isProPlus()) {
			tab.addTab("Record Types", "icons2/stream_debugger.png", new RecordTypesWidget(tab, conn, sobjName));
			tab.addTab("Triggers", "icons2/startMemoryProfile.png", new ObjectTriggersWidget(tab, conn, sobjName));
			tab.addTab("Workflow Rules", "icons2/interTypes.png;icons2/interTypes_dark.png",
					new ObjectWorkflowRulesWidget(tab, conn, sobjName));
			tab.addTab("Validation Rules", "icons2/checkConstraint.png",
					new ValidationRulesWidget(tab, conn, sobjName));
			tab.addTab("Page Layouts", "icons2/project.png", new PageLayoutsWidget(tab, conn, sobjName));
		}

		if (LicenseLimits.instance.isEnterprise()) {
			// Objects missing from the access-enabled reference list that are neither custom data
			// nor custom settings get an error text; all others get the CompareProsetsWidget.
			if (!SfdcRefData.INSTANCE.isAccessEnabledObject(sobjName) 
					&& !object.isCustomDataObject() && !object.isCustomSettingsObject()) {
				tab.addTab("Security", "icons2/readonly.png;icons2/readonly_dark.png",
						new ErrorText(tab, "Object '" + sobjName + "' doesn't support Security settings"));
			} else {
				tab.addTab("Security", "icons2/readonly.png;icons2/readonly_dark.png",
						new CompareProsetsWidget(tab, null, conn, sobjName, null, true));
			}
		}

		// Restores the saved tab by its label, using "Fields" when no preference has been stored
		// yet.
		tab.setSelection(Preferences.getString(SELECTED_TAB, "Fields"));
	}
}
