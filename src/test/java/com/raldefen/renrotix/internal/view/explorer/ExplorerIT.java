package com.raldefen.renrotix.internal.view.explorer;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.ui.HeadlessParts;
import com.raldefen.renrotix.internal.connection.wsc.SfdcMetadataApi;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataType;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObject;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerParentFields;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FieldType;
import com.sforce.soap.metadata.Layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against the org stand-in: the Explorer view's tree loading a
 * connection's objects, an object's fields and parent relationships, an object's details and the
 * objects list refreshed from the org, and the metadata types with their components, refreshed and
 * copied as package.xml.
 */
class ExplorerIT {

	static Connection conn;
	static Display display;
	static Shell shell;
	static ExplorerView view;
	static ExplorerDataProvider provider;
	static List<String> dialogs = new CopyOnWriteArrayList<>();
	static final Runnable closeDialogs = ExplorerIT::closeDialogs;

	@BeforeAll
	static void connect() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Explorer Org");
		shell = new Shell(display);
		HeadlessParts.workbenchPreferences();
		ExplorerService.instance.clearCache();
		// the view as the workbench creates it, so that its tree follows the program's events
		view = new ExplorerView();
		view.init(HeadlessParts.stub(IViewSite.class, Map.of("getShell", shell)));
		view.createPartControl(shell);
		provider = view.getDataProvider();
		closeDialogs();
	}

	/** An error the program shows in a dialog fails the test instead of waiting for a click. */
	private static void closeDialogs() {
		Stream.of(display.getShells()).filter(s -> s != shell && s.isVisible()).forEach(s -> {
			dialogs.add("'" + s.getText() + "'");
			s.close();
		});
		display.timerExec(500, closeDialogs);
	}

	@AfterAll
	static void stop() {
		try {
			waitFor(Job.getJobManager()::isIdle); // the loading jobs still write into the workspace
		} finally {
			display.timerExec(-1, closeDialogs);
			view.dispose();
			shell.dispose();
		}
	}

	@Test
	void treeListsTheOrgsObjectsAndAnObjectsFields() {
		ExplorerObject account = object("Account");
		assertTrue(object("Budget__c").getSobject().isCustom());
		List<ExplorerBase> groups = children(account);
		List<String> fields = children(groups.get(0)).stream().map(f -> ((ExplorerField) f).getQualifiedName()).toList();
		assertTrue(fields.containsAll(List.of("Id", "Name", "Industry", "Region__c", "ParentId")), fields.toString());
		assertTrue(groups.get(1) instanceof ExplorerParentFields && children(groups.get(1)).stream()
				.anyMatch(p -> "Parent".equals(((ExplorerParentField) p).getParentField().getRelationshipName())));
	}

	@Test
	void refreshingAnObjectBringsFieldsAddedInTheOrg() {
		ExplorerObject contact = object("Contact");
		children(contact);
		int before = contact.getDetails().getStats().getTotalFields();
		String name = "Refreshed" + System.nanoTime() + "__c";
		CustomField field = new CustomField();
		field.setFullName("Contact." + name);
		field.setLabel("Refreshed");
		field.setType(FieldType.Text);
		field.setLength(20);
		// what Bulk Create Fields deploys; API calls refuse the UI thread
		assertTrue(OrgStandIn.offUi(() -> new SfdcMetadataApi(conn, conn.getSfdcSession()).createMetadata(List.of(field)))[0].isSuccess());
		assertNull(contact.getDetails().getField(name), "details are cached");

		ActionsManager.instance.refreshSobjects(List.of(contact));
		waitFor(() -> contact.getDetails().getField(name) != null);
		contact.clearLabel(); // as the view does when the object is refreshed
		assertTrue(contact.getLabelString().contains("fld: " + (before + 1)), contact.getLabelString());
	}

	/** Objects created in the org show in the tree once Refresh Objects List has run. */
	@Test
	void refreshedObjectsListShowsObjectsCreatedInTheOrg() {
		ExplorerObjects objects = node(ExplorerObjects.class);
		children(objects);
		String name = "Created" + System.nanoTime() + "__c";
		CustomObject object = new CustomObject();
		object.setFullName(name);
		object.setLabel("Created");
		object.setPluralLabel("Created");
		CustomField nameField = new CustomField();
		nameField.setLabel("Created Name");
		nameField.setType(FieldType.Text);
		object.setNameField(nameField);
		// created in the org, as New Objects creates one
		assertTrue(OrgStandIn.offUi(() -> new SfdcMetadataApi(conn, conn.getSfdcSession()).createMetadata(List.of(object)))[0].isSuccess());

		ActionsManager.instance.refreshSobjectsList(objects);
		waitFor(() -> Stream.of(provider.getChildren(objects)).anyMatch(o -> o instanceof ExplorerObject e && e.getSobjectName().equals(name)));
	}

	/**
	 * With Metadata Settings choosing no type, the Metadata node lists every
	 * top-level type the org lists (not their child or folder types); a type node lists its
	 * components, shows one the org gained once refreshed, and copies them as package.xml.
	 */
	@Test
	void metadataTypesListRefreshAndCopyTheirComponents() {
		Preferences.setJson("explorer.metadataSettings", new MetadataFilters().setMetadataTypes(new ArrayList<>()));
		ExplorerMetadata metadata = node(ExplorerMetadata.class);
		metadata.clearDetails(null); // as the view applies the settings
		List<ExplorerMetadataType> types = children(metadata).stream().map(ExplorerMetadataType.class::cast).toList();
		List<MetadataType> shown = types.stream().map(ExplorerMetadataType::getType).toList();
		assertTrue(shown.containsAll(List.of(MetadataType.ApexClass, MetadataType.ApexTrigger, MetadataType.ApexPage, MetadataType.Layout,
				MetadataType.CustomLabels, MetadataType.EmailTemplate, MetadataType.Report, MetadataType.CustomObject)), shown.toString());
		assertTrue(shown.stream().noneMatch(t -> t.isChild() || t.isFolderType()), shown.toString());
		assertTrue(names(type(types, MetadataType.ApexClass)).contains("AccountService.cls"));
		// the background job lists the types a load built before the node stores them (these never are)
		List<ExplorerBase> built = OrgStandIn.offUi(() -> new ExplorerMetadata(ExplorerService.instance.getExplorerConnection(conn)) {
			List<ExplorerBase> load() {
				return loadDetails(new NullProgressMonitor());
			}
		}.load());
		waitFor(() -> !built.isEmpty() && built.stream().allMatch(t -> t.getChildrenWithoutCheck() != null));

		ExplorerMetadataType layouts = type(types, MetadataType.Layout);
		assertTrue(names(layouts).contains("Account-Account Layout.layout"));
		String layout = "Account-Created" + System.nanoTime();
		Layout created = new Layout();
		created.setFullName(layout);
		assertTrue(OrgStandIn.offUi(() -> new SfdcMetadataApi(conn, conn.getSfdcSession()).createMetadata(List.of(created)))[0].isSuccess());
		ActionsManager.instance.refreshMetadataList(List.of(layouts), true);
		waitFor(() -> names(layouts).contains(layout + ".layout"));

		ActionsManager.instance.copyMetadataAsPackageXml(List.of(layouts));
		String xml = (String) new Clipboard(display).getContents(TextTransfer.getInstance());
		assertTrue(xml.contains("<members>" + layout + "</members>") && xml.contains("<name>Layout</name>"), xml);
	}

	private static ExplorerMetadataType type(List<ExplorerMetadataType> types, MetadataType type) {
		return types.stream().filter(t -> t.getType() == type).findFirst().orElseThrow();
	}

	private static List<String> names(ExplorerBase node) {
		return children(node).stream().map(n -> ((ExplorerMetadataBase) n).getName()).toList();
	}

	/** The connection's child node of this kind: objects, metadata. */
	private static <N extends ExplorerBase> N node(Class<N> kind) {
		ExplorerConnection econn = ExplorerService.instance.getExplorerConnection(conn);
		assertTrue(Arrays.asList(provider.getElements(null)).contains(econn));
		return kind.cast(children(econn).stream().filter(kind::isInstance).findFirst().orElseThrow());
	}

	private static ExplorerObject object(String name) {
		return (ExplorerObject) children(node(ExplorerObjects.class)).stream().filter(o -> ((ExplorerObject) o).getSobjectName().equals(name))
				.findFirst().orElseThrow();
	}

	/** What the tree gets when it expands the node: the loading row until the node's job has loaded it. */
	private static List<ExplorerBase> children(ExplorerBase node) {
		Object[][] kids = new Object[1][];
		waitFor(() -> (kids[0] = provider.getChildren(node)).length == 0 || !(kids[0][0] instanceof ExplorerBase.ExplorerLoading));
		return Stream.of(kids[0]).map(ExplorerBase.class::cast).toList();
	}

	/** Fails as soon as the program has shown a dialog. */
	private static void waitFor(BooleanSupplier done) {
		HeadlessParts.waitFor(() -> {
			if (done.getAsBoolean()) {
				return true;
			}
			assertTrue(dialogs.isEmpty(), "dialogs shown: " + dialogs);
			return false;
		});
	}
}
