package com.raldefen.renrotix.internal.view.explorer;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.ui.HeadlessParts;
import com.raldefen.renrotix.internal.connection.wsc.SfdcMetadataApi;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObject;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerParentFields;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.FieldType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 37 and 40 against the org stand-in: the Explorer tree's provider loading a connection's
 * objects, an object's fields and parent relationships, and an object's details refreshed from the org.
 */
class ExplorerIT {

	static Connection conn;
	static Display display;
	static Shell shell;
	static ExplorerDataProvider provider;
	static List<String> dialogs = new CopyOnWriteArrayList<>();
	static final Runnable closeDialogs = ExplorerIT::closeDialogs;

	@BeforeAll
	static void connect() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Explorer Org");
		shell = new Shell(display);
		TreeViewer viewer = new TreeViewer(shell);
		provider = new ExplorerDataProvider(viewer);
		viewer.setContentProvider(provider);
		viewer.setLabelProvider(provider);
		ExplorerService.instance.clearCache();
		viewer.setInput(ExplorerService.instance);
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

	private static ExplorerObject object(String name) {
		ExplorerConnection econn = ExplorerService.instance.getExplorerConnection(conn);
		assertTrue(Arrays.asList(provider.getElements(null)).contains(econn));
		ExplorerObjects objects = (ExplorerObjects) children(econn).stream().filter(ExplorerObjects.class::isInstance).findFirst().orElseThrow();
		return (ExplorerObject) children(objects).stream().filter(o -> ((ExplorerObject) o).getSobjectName().equals(name)).findFirst()
				.orElseThrow();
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
