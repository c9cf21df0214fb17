/*
 * Builds the view that compares security settings across several profiles/permission sets, with a
 * toolbar and one tab per kind of permission. A ProsetPickerMenuHandler reports each new proset
 * selection to selectProsets, which pushes it into the object-selection handler and every tab. A
 * CompareProsetsObjectSelectionHandler reports chosen objects to handleObjectsSelection, which
 * updates only the Objects and Fields tabs. After each change, updateStatus rewrites both status
 * areas. In object-details mode, only the Objects and Fields tabs exist and the Select Objects
 * button is not added.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareprosets.fields.CompareProsetsFieldsWidget;
import com.raldefen.renrotix.internal.compareprosets.objects.CompareProsetsObjectsWidget;
import com.raldefen.renrotix.internal.compareprosets.permissions.CompareProsetsPermissionsWidget;
import com.raldefen.renrotix.internal.compareprosets.setupentity.CompareProsetsSetupEntitiesWidget;
import com.raldefen.renrotix.internal.compareprosets.tabs.CompareProsetsTabsWidget;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CompareProsetsWidget extends RfeMarginComposite {

	private RfeTabFolder tabFolder;
	private RfeToolBar tb;
	private ProsetPickerMenuHandler prosetSelectionHandler;
	private CompareProsetsObjectsWidget objectsWidget;
	private CompareProsetsFieldsWidget fieldsWidget;
	private CompareProsetsSetupEntitiesWidget apexClassWidget;
	private CompareProsetsSetupEntitiesWidget vfWidget;
	private CompareProsetsSetupEntitiesWidget namedCredsWidget;
	private CompareProsetsSetupEntitiesWidget connectedAppsWidget;
	private CompareProsetsSetupEntitiesWidget commsWidget;
	private CompareProsetsSetupEntitiesWidget externalAcctsWidget;
	private CompareProsetsSetupEntitiesWidget customPermsWidget;
	private CompareProsetsPermissionsWidget systemPermsWidget;
	private CompareProsetsTabsWidget tabsWidget;
	private List<Proset> selectedProsets = new ArrayList<>();
	private List<SobjectSummary> selectedSobjects = new ArrayList<>();
	/**
	 * The lambdas read tb only when they run, so creating the handler here, before createToolbar
	 * assigns tb, is fine.
	 */
	private CompareProsetsObjectSelectionHandler objectsSelectionHandler = new CompareProsetsObjectSelectionHandler(
			objs -> handleObjectsSelection(objs), msg -> tb.setStatusError(msg));
	/**
	 * When true, the tab fields other than objectsWidget and fieldsWidget stay null, so every use
	 * of them is guarded by this flag.
	 */
	private boolean objectDetailsMode;
	private RfeText statusText;

	public CompareProsetsWidget(Composite parent, List<Proset> prosets, Connection conn, String sobjName,
			ProsetSecurityTab startingTab, boolean objectDetailsMode) {
		super(parent);
		this.objectDetailsMode = objectDetailsMode;
		// Without an Enterprise license, the constructor stops here with only an error text, so no
		// toolbar, tabs or handlers are created.
		if (!LicenseLimits.instance.isEnterprise()) {
			new ErrorText(this, "Compaare/Manage Profiles/Permsets Security module is available in Enterprise edition");
			return;
		}

		prosetSelectionHandler = new ProsetPickerMenuHandler(conn, objectDetailsMode);

		// A given object name preselects that object, so the Fields tab starts with it and the
		// object picker opens with it selected.
		if (Dtils.isNotBlank(sobjName))
			selectedSobjects.add(conn.getSobjectSummary(sobjName));
		// The handler starts with the same list instance, so the picker opens with any preselected
		// object already marked.
		objectsSelectionHandler.setSelectedSobjects(selectedSobjects);

		createToolbar(this);

		tabFolder = new RfeTabFolder(this);
		tabFolder.addTab("Objects", "icons2/object_scala.png",
				objectsWidget = new CompareProsetsObjectsWidget(tabFolder, conn, sobjName));
		fieldsWidget = new CompareProsetsFieldsWidget(tabFolder, conn, sobjName);
		tabFolder.addTab("Fields", "icons2/codeAssistantField.png", fieldsWidget);

		if (!objectDetailsMode) {
			tabFolder.addTab("Apex Classes", "icons2/as.png",
					apexClassWidget = new CompareProsetsSetupEntitiesWidget(tabFolder, SetupEntityType.ApexClass));
			tabFolder.addTab("VF Pages", "template_obj.gif",
					vfWidget = new CompareProsetsSetupEntitiesWidget(tabFolder, SetupEntityType.ApexPage));
			tabFolder.addTab("Custom Permissions", "configure_build_path.gif", customPermsWidget = new CompareProsetsSetupEntitiesWidget(
					tabFolder, SetupEntityType.CustomPermission));
			tabFolder.addTab("System/App Permissions", "access_restriction_attrib.gif",
					systemPermsWidget = new CompareProsetsPermissionsWidget(tabFolder));
			tabFolder.addTab("Tabs", "workspace_obj.gif", tabsWidget = new CompareProsetsTabsWidget(tabFolder));
			tabFolder.addTab("Named Credentials", "owned_monitor_obj.gif", namedCredsWidget = new CompareProsetsSetupEntitiesWidget(
					tabFolder, SetupEntityType.NamedCredential));
			tabFolder.addTab("Connected Apps", "inew_obj.gif", connectedAppsWidget = new CompareProsetsSetupEntitiesWidget(
					tabFolder, SetupEntityType.ConnectedApplication));
			tabFolder.addTab("Communities", "rep_editors_view.gif",
					commsWidget = new CompareProsetsSetupEntitiesWidget(tabFolder, SetupEntityType.Network));
			tabFolder.addTab("External Social Accounts", "external_browser.gif", externalAcctsWidget = new CompareProsetsSetupEntitiesWidget(
					tabFolder, SetupEntityType.ExternalSocialAccount));
		}
		// Only the fields value selects a tab; any other starting tab keeps whatever selection the
		// folder already has, and only a null tab falls back to Objects.
		if (startingTab != null) {
			switch (startingTab) {
			case fields:
				tabFolder.setSelection("Fields");
				break;
			default:
				break;
			}
		} else {
			tabFolder.setSelection("Objects");
		}
		// The consumer is registered before the initial prosets are passed on, so any notification
		// from setSelectedProsets reaches selectProsets, which needs all tabs to exist already.
		prosetSelectionHandler.setSelectionConsumer(this::selectProsets);
		prosetSelectionHandler.setSelectedProsets(prosets);
	}

	/**
	 * Pushes the new prosets into every existing tab; Fields also gets the current objects again
	 * before its prosets.
	 */
	private void selectProsets(List<Proset> selectedProsets) {
		this.selectedProsets = selectedProsets;
		// This also invalidates the handler's cached object list, so the next Select Objects
		// rebuilds it from the new prosets.
		objectsSelectionHandler.setSelectedProsets(selectedProsets);
		objectsWidget.setProsets(selectedProsets);
		fieldsWidget.setObjects(selectedSobjects);
		fieldsWidget.setProsets(selectedProsets);
		if (!objectDetailsMode) {
			apexClassWidget.setProsets(selectedProsets);
			vfWidget.setProsets(selectedProsets);
			namedCredsWidget.setProsets(selectedProsets);
			connectedAppsWidget.setProsets(selectedProsets);
			commsWidget.setProsets(selectedProsets);
			externalAcctsWidget.setProsets(selectedProsets);
			customPermsWidget.setProsets(selectedProsets);
			systemPermsWidget.setProsets(selectedProsets);
			tabsWidget.setProsets(selectedProsets);
		}
		updateStatus();
	}

	private void createToolbar(Composite parent) {
		tb = new RfeToolBar(parent);
		// The toolbar entry opens the selection dialog when clicked, and the handler also supplies
		// its drop-down menu.
		tb.addMenu("Select Profiles/Permsets", null, () -> prosetSelectionHandler.openSelectDialog(),
				prosetSelectionHandler);

		if (!objectDetailsMode) {
			tb.button(null, "Select Objects",
					"Select one or more objects whose Security permissions needs to be displayed",
					() -> selectObjects());

		}
		tb.separator();
		tb.addStatus(null, 500);
		// The read-only text is created after the toolbar, so it follows the toolbar in this
		// composite's child order.
		statusText = new RfeText(this, SWT.READ_ONLY);
	}

	private void selectObjects() {
		objectsSelectionHandler.selectObjects();
	}

	/**
	 * Only the Objects and Fields tabs depend on the chosen objects; the other tabs are left
	 * unchanged.
	 */
	private void handleObjectsSelection(List<SobjectSummary> selectedSobjects) {
		this.selectedSobjects = selectedSobjects;
		objectsWidget.setObjects(this.selectedSobjects);
		fieldsWidget.setObjects(this.selectedSobjects);
		updateStatus();
	}

	/**
	 * With two prosets and three objects outside object-details mode, the toolbar shows "Selected
	 * 2 Profiles/Permsets and 3 Objects". The text field shows each label with its connection name
	 * in brackets, then the object names. Each list is cut to 500 characters by
	 * StringUtils.abbreviate, and layout() re-lays out the composite because the text length
	 * changes.
	 */
	private void updateStatus() {
		if (selectedProsets.isEmpty()) {
			tb.setStatus("No Profiles/Permsets selected");
			statusText.setText("Selection: None");
		} else {
			String prosetsMsg = new StringBuilder("Selection: Profiles/Permsets [")
					.append(StringUtils.abbreviate(Dtils.toSpacedCsv(
							Dtils.mapValues(selectedProsets, u -> u.getLabel() + " (" + u.getConnection().getName() + ")")), 500))
					.append("]").toString();
			String objectsMsg = "";
			if (objectDetailsMode) {
				tb.setStatus("Selected " + selectedProsets.size() + " Profiles/Permsets");
			} else {
				tb.setStatus("Selected " + selectedProsets.size() + " Profiles/Permsets and " + selectedSobjects.size()
						+ " Objects");
				objectsMsg = new StringBuilder("Objects [")
						.append(StringUtils.abbreviate(Dtils.toSpacedCsv(Dtils.mapValues(selectedSobjects, u -> u.getName())), 500))
						.append("]").toString();
			}
			statusText.setText(prosetsMsg + " " + objectsMsg);
		}
		layout();
	}
}
