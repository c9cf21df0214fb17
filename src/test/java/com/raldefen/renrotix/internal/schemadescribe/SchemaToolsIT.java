package com.raldefen.renrotix.internal.schemadescribe;

import static com.raldefen.renrotix.internal.connection.OrgStandIn.*;
import static com.raldefen.renrotix.ui.HeadlessParts.closeMessages;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.press;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerInlineTextWidget;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.widgets.ComboObjectPicker;
import com.raldefen.renrotix.internal.job.ComponentGroupDetailsReaderJob;
import com.raldefen.renrotix.internal.job.MultipleObjectComponentDetailsReaderCallback;
import com.raldefen.renrotix.internal.job.MultipleObjectComponentDetailsReaderJob;
import com.raldefen.renrotix.internal.querybuilder.FieldPickerWidget;
import com.raldefen.renrotix.internal.querybuilder.LimitOffsetBuilder;
import com.raldefen.renrotix.internal.querybuilder.Predicate;
import com.raldefen.renrotix.internal.querybuilder.SoqlBuilderDialog;
import com.raldefen.renrotix.internal.schemadescribe.model.ExportData;
import com.raldefen.renrotix.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.renrotix.internal.schemalist.SchemListService;
import com.raldefen.renrotix.internal.schemareport.SchemaReportExcelDialog;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.model.ComponentGroup;
import com.raldefen.renrotix.ui.model.ObjectComponent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Schema tools against the org stand-in: field search's details reading, schema
 * describe to Excel, the visual SOQL builder and the Excel schema report.
 */
class SchemaToolsIT {

	/**
	 * The shared connection is opened once in connect and used by every test except the
	 * field-search one.
	 */
	static Connection conn;
	static Display display;
	final Shell shell = new Shell(display);
	/**
	 * JUnit injects a new temporary directory for each test, where the Excel files are written.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void connect() throws Exception {
		display = Display.getDefault();
		new Application(); // the running program's, which the connection combos wait for
		conn = OrgStandIn.connect("Schema Tools Org");
		// The shared connection's objects are fetched once, before any test runs.
		offUi(() -> conn.getSobjects(false));
		closeMessages(messages);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/*
	 * The Search Schema editor can't be created here (its connection combo asks the workbench
	 * selection), so this runs what its search runs: the objects list, read as it reads it on the UI thread
	 * right after it has logged the connection in (nothing has loaded the list yet), then the two jobs it
	 * schedules for the objects' details, whose fields the editor then matches.
	 */
	@Test
	void searchFieldsReadsTheDetailsOfTheMatchedObjects() throws Exception {
		// A separate connection is opened here, so nothing has fetched its objects list yet.
		Connection fresh = OrgStandIn.connect("Search Fields Org");
		ComponentGroup group;
		try {
			// With an unknown amount of work, the progress dialog runs the objects-list fetch; the
			// finally block drops the connection even if the fetch throws.
			group = Utils.callInProgressDialog("Retrieving Objects List...", IProgressMonitor.UNKNOWN, m -> fresh.getObjectComponentGroup());
		} finally {
			ConnectionService.INSTANCE.getConnections().remove(fresh); // the other tests' combos expect one connection
		}
		new ComponentGroupDetailsReaderJob(group, null, null, false).schedule();
		// The first job reads the group's details, and the wait polls until the group reports them
		// as available.
		waitFor(group::isDetailsAvailable);
		// Only Account and Budget__c are kept, in the group's own order, which is the order the
		// events are expected in.
		List<ObjectComponent> objects = group.getComponents().stream().map(ObjectComponent.class::cast)
				.filter(o -> Set.of("Account", "Budget__c").contains(o.getFullName())).toList();
		List<String> events = new ArrayList<>();
		// The callback records each object's name as its details arrive, then a final "completed";
		// the exact-list check shows each object reported once, in order, before completion.
		new MultipleObjectComponentDetailsReaderJob(objects, true, new MultipleObjectComponentDetailsReaderCallback() {
			@Override
			public void detailsRetrieved(ObjectComponent object, int total, int done) {
				events.add(object.getFullName());
			}

			@Override
			public void completed() {
				events.add("completed");
			}
		}).schedule();
		waitFor(() -> events.contains("completed"));
		assertEquals(List.of("Account", "Budget__c", "completed"), events);
		// A picklist value on Account and a field label on Budget__c show that details were read
		// for both objects.
		assertTrue(objects.get(0).getSobjectDetails().getField("Region__c").getPicklistValues().stream()
				.anyMatch(v -> v.getValue().equals("EMEA")));
		assertEquals("Amount", objects.get(1).getSobjectDetails().getField("Amount__c").getLabel());
	}

	/** The widget's Describe with a saved config, then what its Export to Excel writes. */
	@Test
	void schemaDescribeOfAConfigExportsToExcel() throws Exception {
		// The profile includes only Budget__c and is saved through the service, so the widget's
		// profile combo can offer it.
		SchemaDescribeProfile profile = new SchemaDescribeProfile();
		profile.name = "Budgets";
		profile.includeObjectNames = "Budget__c";
		SchemaDescribeService.instance.add(profile);
		SchemaDescribeWidget widget = new SchemaDescribeWidget(shell, conn);
		((ComboViewer) field(widget, "cboProfiles")).setSelection(new StructuredSelection(profile));
		// The private refresh step is run as the toolbar runs it.
		call(widget, "refresh", false);
		// The wait ends once the widget holds a result and some grid shows records.
		waitFor(() -> field(widget, "result") != null && find(widget, DatatableGrid.class).stream().anyMatch(g -> !g.getAllRecords().isEmpty()));
		File out = dir.resolve("describe.xlsx").toFile();
		// The widget's own export data goes straight to the service, which writes the workbook to
		// the temporary file.
		offUi(() -> SchemaDescribeService.instance.exportToExcel(out, (ExportData) call(widget, "prepareExportData")));
		// Each sheet is flattened to its cells' text joined by '|', so plain contains checks work;
		// the text is also used as the failure message.
		String fields = sheet(out, "Fields");
		assertTrue(fields.contains("Amount__c") && fields.contains("Status__c"), fields);
		assertTrue(sheet(out, "Picklist Values").contains("Submitted"));
	}

	/** Fields picked and a limit typed give the SOQL that OK copies to the editor, which the org runs. */
	@Test
	void soqlBuilderOkGivesTheSoqlOfThePickedFieldsThatTheOrgRuns() {
		// create builds the dialog's controls without opening it, so the test can drive the dialog
		// without a blocking event loop.
		SoqlBuilderDialog dialog = new SoqlBuilderDialog(shell, conn, "Account", true);
		dialog.create();
		FieldPickerWidget picker = find(dialog.getShell(), FieldPickerWidget.class).get(0);
		Tree tree = find(picker, Tree.class).get(0);
		// Tree items are chosen by field name through fullName, because their row type cannot be
		// named here.
		tree.setSelection(Stream.of(tree.getItems()).filter(i -> Set.of("Name", "Region__c").contains(fullName(i.getData()))).toArray(TreeItem[]::new));
		press(picker, "Select");
		// The first text box of the limit and offset builder takes the limit, giving "limit 5" in
		// the query.
		find(find(dialog.getShell(), LimitOffsetBuilder.class).get(0), Text.class).get(0).setText("5");
		press(dialog.getShell(), "Copy to Editor");
		String soql = dialog.getQuery();
		// The builder puts each field on its own indented line, in lowercase clauses, one clause
		// per line.
		assertEquals("select\n    Name,\n    Region__c\nfrom Account\nlimit 5", soql);
		// Running the query shows the org accepts it; the limit caps the result at five rows, and
		// the seeded data makes it non-empty.
		List<SfdcRecord> rows = offUi(() -> conn.executeSoqlAllRows(soql, new NullProgressMonitor()).getRecords());
		assertTrue(rows.size() <= 5 && !rows.isEmpty());
	}

	/** A number typed for a number field's filter stays a number in the SOQL, which the org runs. */
	@Test
	void soqlBuilderFiltersANumberFieldOnTheNumberTyped() {
		SoqlBuilderDialog dialog = new SoqlBuilderDialog(shell, conn, "Account", true);
		dialog.create();
		FieldPickerWidget picker = find(dialog.getShell(), FieldPickerWidget.class).get(0);
		Tree tree = find(picker, Tree.class).get(0);
		tree.setSelection(Stream.of(tree.getItems()).filter(i -> "Name".equals(fullName(i.getData()))).toArray(TreeItem[]::new));
		press(picker, "Select");
		Predicate predicate = find(dialog.getShell(), Predicate.class).get(0);
		// The predicate's first text box takes the field, its combo the operator and its second
		// text box the value.
		find(predicate, Text.class).get(0).setText("NumberOfEmployees");
		find(predicate, Combo.class).get(0).setText(">");
		find(predicate, Text.class).get(1).setText("100");
		press(dialog.getShell(), "Copy to Editor");
		String soql = dialog.getQuery();
		// The value 100 appears unquoted, as a number.
		assertEquals("select\n    Name\nfrom Account\nwhere NumberOfEmployees > 100", soql);
		assertNotNull(offUi(() -> conn.executeSoqlAllRows(soql, new NullProgressMonitor()).getRecords()));
	}

	/** Fields picked on one object stay out of the SOQL once another object is picked. */
	@Test
	void soqlBuilderDropsThePickedFieldsOfThePreviousObject() {
		SoqlBuilderDialog dialog = new SoqlBuilderDialog(shell, conn, "Account", true);
		dialog.create();
		FieldPickerWidget picker = find(dialog.getShell(), FieldPickerWidget.class).get(0);
		Tree tree = find(picker, Tree.class).get(0);
		tree.setSelection(Stream.of(tree.getItems()).filter(i -> "Region__c".equals(fullName(i.getData()))).toArray(TreeItem[]::new));
		press(picker, "Select");
		// After switching to Contact, the same tree object lists Contact's fields, so the earlier
		// variable is reused.
		find(dialog.getShell(), ComboObjectPicker.class).get(0).setSobject("Contact");
		tree.setSelection(Stream.of(tree.getItems()).filter(i -> "LastName".equals(fullName(i.getData()))).toArray(TreeItem[]::new));
		press(picker, "Select");
		press(dialog.getShell(), "Copy to Editor");
		// Region__c, picked on Account, is gone from the query.
		assertEquals("select\n    LastName\nfrom Contact", dialog.getQuery());
	}

	/** The Excel report dialog's Generate, and the custom objects list of the schema list. */
	@Test
	void schemaReportExcelListsTheChosenObjects() throws Exception {
		SchemaReportExcelDialog dialog = new SchemaReportExcelDialog(shell, conn);
		dialog.create();
		// Objects are typed as a comma-separated list into the picker's text box.
		find(find(dialog.getShell(), ObjectPickerInlineTextWidget.class).get(0), Text.class).get(0).setText("Account, Budget__c");
		File out = dir.resolve("report.xlsx").toFile();
		find(dialog.getShell(), PathPicker.class).get(0).setPath(out.getPath());
		press(dialog.getShell(), "Generate");
		// Generate runs in the background, so the test waits for the message it shows when done.
		waitFor(() -> !messages.isEmpty());
		assertTrue(messages.get(0).startsWith("Schema Report Excel generation completed"), messages.toString());
		assertTrue(sheet(out, "Objects").contains("Budget__c"));
		// The schema list service's custom-object list is checked against the same connection.
		assertTrue(offUi(() -> SchemListService.instance.getObjects(conn, true)).stream().anyMatch(i -> i.name.equals("Budget__c")));
	}

	private static String sheet(File file, String name) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
			// The sheet's name is passed as the message, so a missing sheet fails clearly before
			// rows are read.
			assertNotNull(wb.getSheet(name), name);
			StringBuilder sb = new StringBuilder();
			// DataFormatter renders each cell as the spreadsheet would display it, whatever the
			// cell's type.
			wb.getSheet(name).forEach(row -> row.forEach(cell -> sb.append(new DataFormatter().formatCellValue(cell)).append('|')));
			return sb.toString();
		}
	}

	/** The field's name in the picker's tree (its row type is package-private). */
	private static String fullName(Object row) {
		try {
			Class<?> base = row.getClass();
			// The loop climbs the superclasses until it reaches FieldPickerBase, the class that
			// declares getFullName, so any subclass row works.
			while (!base.getSimpleName().equals("FieldPickerBase")) {
				base = base.getSuperclass();
			}
			Method m = base.getDeclaredMethod("getFullName");
			m.setAccessible(true);
			return (String) m.invoke(row);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object field(Object target, String name) {
		try {
			// getDeclaredField finds only fields declared on the target's exact class, not
			// inherited ones.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A private step of a widget, as its toolbar runs it. */
	private static Object call(Object target, String name, Object... args) {
		try {
			// The method is matched by name only, so the arguments passed must fit that method's
			// parameters.
			Method m = Stream.of(target.getClass().getDeclaredMethods()).filter(x -> x.getName().equals(name)).findFirst().orElseThrow();
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			// The cause is wrapped, so an exception thrown inside the invoked method surfaces
			// directly instead of inside InvocationTargetException.
			throw new IllegalStateException(e.getCause());
		}
	}

	/**
	 * The list is static, so it holds messages from every test run in this class.
	 */
	static final List<String> messages = new ArrayList<>();
}
