/*
 * Lays out a toolbar and a tab folder for comparing selected users, or only an error text when the
 * metadata-editor license check fails. The Select Objects button drives the main flow. On first
 * use the object list is gathered in the background from every selected user's connection and
 * cached in availableSobjects. It is then offered in a multi-select dialog, and the chosen objects
 * go to the fields and objects widgets. The status text is rebuilt from the sizes of selectedUsers
 * and selectedSobjects.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareprosets.fields.CompareProsetsFieldsWidget;
import com.raldefen.renrotix.internal.compareprosets.objects.CompareProsetsObjectsWidget;
import com.raldefen.renrotix.internal.compareprosets.permissions.CompareProsetsPermissionsWidget;
import com.raldefen.renrotix.internal.compareprosets.setupentity.CompareProsetsSetupEntitiesWidget;
import com.raldefen.renrotix.internal.compareprosets.tabs.CompareProsetsTabsWidget;
import com.raldefen.renrotix.internal.compareusers.UsersPickerMenuHandler;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class UsersCompareWidget extends RfeMarginComposite {
	private RfeTabFolder tabFolder;
	private RfeToolBar tb;
	private UsersPickerMenuHandler menuHandler = new UsersPickerMenuHandler();

	private CompareProsetsObjectsWidget objectsWidget;

	private CompareProsetsSetupEntitiesWidget apexClassWidget;
	private CompareProsetsSetupEntitiesWidget vfWidget;
	private CompareProsetsSetupEntitiesWidget namedCredsWidget;
	private CompareProsetsSetupEntitiesWidget connectedAppsWidget;
	private CompareProsetsSetupEntitiesWidget commsWidget;
	private CompareProsetsSetupEntitiesWidget externalAcctsWidget;
	private CompareProsetsSetupEntitiesWidget customPermsWidget;
	
	private CompareProsetsPermissionsWidget systemPermsWidget;
	private CompareProsetsTabsWidget tabsWidget;
	private CompareProsetsFieldsWidget fieldsWidget;

	/**
	 * Null means not yet loaded. selectObjects fetches it on demand, and selectProsets resets it
	 * to null so that a new user set triggers a fresh fetch.
	 */
	private List<SobjectSummary> availableSobjects;
	private List<SobjectSummary> selectedSobjects = new ArrayList<>();
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private Refresher refresher = new Refresher();

	/**
	 * When the license check fails, the error text is the only child and the toolbar and tab
	 * folder stay unset; otherwise the incoming users become the initial selection through
	 * Utils.initList.
	 */
	public UsersCompareWidget(Composite parent, List<UserRecord> users) {
		super(parent);
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Compaare/Manage Profiles/Permsets Security module is available in Enterprise edition");
			return;
		}

		selectedUsers = Utils.initList(users);
		createToolbar(this);

		tabFolder = new RfeTabFolder(this);
	}

	private void selectProsets(List<UserRecord> selectedUsers) {
		this.selectedUsers = selectedUsers;
		availableSobjects = null;
		updateStatus();
	}

	private void createToolbar(Composite parent) {

		tb = new RfeToolBar(parent);
		tb.addMenu("Select Users", null, () -> menuHandler.openSelectDialog(), menuHandler);
		tb.separator();
		tb.button(null, "Select Objects", "Select one or more Objects", () -> selectObjects());
		tb.separator();
		tb.addStatus(null, 500);
	}

	private void selectObjects() {
		// Objects come from the users' connections, so there is nothing to list until at least one
		// user is chosen.
		if (selectedUsers.isEmpty()) {
			tb.setStatusError("Please select one more Profiles/Permsets before selecting Objects");
			return;
		}

		if (availableSobjects == null) {
			// The first call loads the list through the refresher, then re-enters this method on
			// the UI thread via syncExec. availableSobjects is set by then, so the second pass
			// takes the else branch and opens the dialog.
			refresher.runInExecutingWidget(this, "Getting Objects List...", monitor -> {
				refreshObjectsList(monitor);
				Utils.syncExec(() -> selectObjects());
			});
		} else {
			// A loaded but empty list stops here instead of opening an empty dialog.
			if (availableSobjects.isEmpty()) {
				tb.setStatusError("There are no Objects whose Fields permissions can be managed!");
				return;
			}
			ListSelectionOptions<SobjectSummary> options = new ListSelectionOptions<>();
			options.setAvailableItems(availableSobjects);
			// The previous choice is pre-selected so that reopening the dialog keeps it, and
			// setEmptyIsOk lets the user clear every object.
			options.setSelectedItems(selectedSobjects);
			options.setMulti(true);
			options.setEmptyIsOk(true);
			options.setImageProvider(e -> UIResources.getImage("icons2/object_scala.png"));
			ListSelectionDialog2<SobjectSummary> dialog = new ListSelectionDialog2<>(Utils.getMainShell(), "Select Objects",
					"Select or more Objects whose Fields permissions needs to be managed", options);
			// Cancelling leaves the previous selection, the widgets and the status untouched.
			if (!Utils.isOk(dialog.open())) {
				return;
			}
			selectedSobjects = dialog.getSelection();
			fieldsWidget.setObjects(selectedSobjects);
			objectsWidget.setObjects(selectedSobjects);
			updateStatus();
		}
	}

	/**
	 * Runs inside the refresher task and merges the available objects of each selected user's
	 * connection, keeping the first object seen for each name. For example, users A (Account,
	 * Contact) and B (Account, Lead) give three entries, with Account taken from A; they are then
	 * sorted by UI label, ignoring case.
	 */
	private void refreshObjectsList(IProgressMonitor monitor) {
		Map<String, SobjectSummary> sobjectsMap = new StringMap();
		for (UserRecord user : selectedUsers) {
			for (SobjectSummary sobj : user.getConnection().getProsetSecurityHandler().getObjectHandler()
					.getAvailableObjects()) {
				if (!sobjectsMap.containsKey(sobj.getName())) {
					sobjectsMap.put(sobj.getName(), sobj);
				}
			}
		}
		availableSobjects = sobjectsMap.values().stream()
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
				.collect(Collectors.toList());
	}

	/**
	 * Example text: "Selected 2 Profiles/Permsets and 3 Objects", where 2 is the size of
	 * selectedUsers.
	 */
	private void updateStatus() {
		tb.setStatus("Selected " + selectedUsers.size() + " Profiles/Permsets and " + selectedSobjects.size()
				+ " Objects");
	}

}
