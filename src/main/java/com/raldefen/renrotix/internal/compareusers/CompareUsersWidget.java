/*
 * Builds the user comparison view: a toolbar with a "Select Users" menu and a status area, above a
 * tab folder holding one CompareUsersEntityWidget per CompareUsersEntityType. A
 * UsersPickerMenuHandler owns picking, and each selection it reports through the consumer set in
 * the constructor goes to selectUsers, which pushes the list into every tab and refreshes the
 * status text. If the license check fails, only an error text is shown, and no toolbar, tabs or
 * handler wiring is created.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;

public class CompareUsersWidget extends RfeMarginComposite {
	private RfeTabFolder tabFolder;
	private RfeToolBar tb;
	/**
	 * Created with the field, so it exists even when the constructor returns early, but it is only
	 * wired up on the licensed path.
	 */
	private UsersPickerMenuHandler menuHandler = new UsersPickerMenuHandler();
	private List<UserRecord> selectedUsers = new ArrayList<>();
	/**
	 * The folder that createTabs fills; addTab parents every widget to it, so it must be assigned
	 * before the first addTab call.
	 */
	private RfeTabFolder tabs;
	private CompareUsersEntityWidget detailsWidget;
	private CompareUsersEntityWidget permsetsWidget;
	private CompareUsersEntityWidget objectsWidget;
	private CompareUsersEntityWidget apexWidget;
	private CompareUsersEntityWidget pageWidget;
	private CompareUsersEntityWidget appsWidget;
	private CompareUsersEntityWidget customPermsWidget;
	private CompareUsersEntityWidget extDatasourcePermsWidget;
	private CompareUsersEntityWidget extSocialAcctsWidget;
	private CompareUsersEntityWidget namedCredsWidget;
	private CompareUsersEntityWidget networkWidget;
	private CompareUsersEntityWidget tabsWidget;
	private CompareUsersEntityWidget sysPermsWidget;
	private CompareUsersEntityWidget fieldsWidget;
	private CompareUsersEntityWidget permsetGroupsWidget;
	private CompareUsersEntityWidget publicGroupsWidget;
	private CompareUsersEntityWidget queuesWidget;
	private CompareUsersEntityWidget permsetLicensesWidget;

	public CompareUsersWidget(Composite parent, List<UserRecord> users) {
		super(parent);

		// The early return leaves tb and every tab widget null, so no later method of this class
		// may run on that path.
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Compare Users feature is available in Enterprise edition");
			return;
		}

		// Order matters: setSelectionConsumer calls the consumer at once, and selectUsers then
		// dereferences every tab widget and tb, so both must exist first.
		createToolbar(this);
		createTabs(this);

		// Registering the consumer triggers selectUsers immediately with the handler's current,
		// still empty list.
		menuHandler.setSelectionConsumer(this::selectUsers);
		selectedUsers = Utils.initList(users);
		// setSelectedUsers goes through the handler's setUsers, which calls selectUsers again,
		// this time with the initial users, so the tabs are populated during construction.
		menuHandler.setSelectedUsers(selectedUsers);
		updateStatus();
	}

	private void createTabs(Composite comp) {
		tabs = new RfeTabFolder(this);

		detailsWidget = addTab(CompareUsersEntityType.Details,
				"icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png");
		objectsWidget = addTab(CompareUsersEntityType.Objects, "icons2/object_scala.png");
		fieldsWidget = addTab(CompareUsersEntityType.Fields, "icons2/codeAssistantField.png");
		tabsWidget = addTab(CompareUsersEntityType.Tabs, "workspace_obj.gif");
		sysPermsWidget = addTab(CompareUsersEntityType.SystemPerms, "access_restriction_attrib.gif");
		customPermsWidget = addTab(CompareUsersEntityType.CustomPermission, "configure_build_path.gif");
		permsetsWidget = addTab(CompareUsersEntityType.Permsets, "icons2/property.png");
		permsetGroupsWidget = addTab(CompareUsersEntityType.PermsetGroups, "icons2/property.png");
		permsetLicensesWidget = addTab(CompareUsersEntityType.PermsetLicenses, "icons2/property.png");
		publicGroupsWidget = addTab(CompareUsersEntityType.PublicGroups, "icons2/property.png");
		queuesWidget = addTab(CompareUsersEntityType.Queues, "icons2/property.png");
		apexWidget = addTab(CompareUsersEntityType.ApexClass, "icons2/as.png");
		pageWidget = addTab(CompareUsersEntityType.ApexPage, "template_obj.gif");
		appsWidget = addTab(CompareUsersEntityType.ConnectedApplication, "inew_obj.gif");
		extDatasourcePermsWidget = addTab(CompareUsersEntityType.ExternalDataSource, "configure_build_path.gif");
		extSocialAcctsWidget = addTab(CompareUsersEntityType.ExternalSocialAccount, "external_browser.gif");
		namedCredsWidget = addTab(CompareUsersEntityType.NamedCredential, "owned_monitor_obj.gif");
		networkWidget = addTab(CompareUsersEntityType.Network, "rep_editors_view.gif");
		// Of the tab widgets, only Details has init called here.
		detailsWidget.init();
		// Selects the tab by its text, which addTab set from type.getLabel(), so this string has
		// to match the Details label.
		tabs.setSelection("Details");
	}

	private CompareUsersEntityWidget addTab(CompareUsersEntityType type, String image) {
		CompareUsersEntityWidget widget = new CompareUsersEntityWidget(tabs, type);
		tabs.addTab(type.getLabel(), image, widget);
		return widget;
	}

	/**
	 * Stores the handler's list reference as is. A new tab must be added both in createTabs and
	 * here, or it never receives users.
	 */
	private void selectUsers(List<UserRecord> selectedUsers) {
		this.selectedUsers = selectedUsers;
		detailsWidget.setUsers(selectedUsers);
		permsetsWidget.setUsers(selectedUsers);
		permsetGroupsWidget.setUsers(selectedUsers);
		publicGroupsWidget.setUsers(selectedUsers);
		queuesWidget.setUsers(selectedUsers);
		permsetLicensesWidget.setUsers(selectedUsers);
		objectsWidget.setUsers(selectedUsers);
		fieldsWidget.setUsers(selectedUsers);
		tabsWidget.setUsers(selectedUsers);
		sysPermsWidget.setUsers(selectedUsers);
		apexWidget.setUsers(selectedUsers);
		pageWidget.setUsers(selectedUsers);
		appsWidget.setUsers(selectedUsers);
		customPermsWidget.setUsers(selectedUsers);
		extDatasourcePermsWidget.setUsers(selectedUsers);
		extSocialAcctsWidget.setUsers(selectedUsers);
		namedCredsWidget.setUsers(selectedUsers);
		networkWidget.setUsers(selectedUsers);
		updateStatus();
	}

	private void createToolbar(Composite parent) {

		tb = new RfeToolBar(parent);
		tb.addMenu("Select Users", null, () -> menuHandler.openSelectDialog(), menuHandler);
		tb.separator();

		// The status item whose text updateStatus sets after every selection change.
		tb.addStatus(null, 500);
	}

	private void updateStatus() {
		if (selectedUsers.isEmpty()) {
			tb.setStatus("No users selected. Click on Select Users button to select one or more users.");
		} else {
			// Example: users Ann and Bob give "Selected 2 Users [Ann, Bob]"; a joined name string
			// longer than 50 characters is cut by abbreviate to 47 characters plus "...".
			tb.setStatus("Selected " + selectedUsers.size() + " Users ["
					+ StringUtils.abbreviate(Dtils.toSpacedCsv(Dtils.mapValues(selectedUsers, u -> u.getName())), 50)
					+ "]");
		}
	}

}
