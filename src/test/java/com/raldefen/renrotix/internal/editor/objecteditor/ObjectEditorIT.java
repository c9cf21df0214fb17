/*
 * Opens the object editor's widgets against the org connection: Fields, Parent/Child, Record
 * Types, Triggers, Validation Rules, Layouts, List Views and the Data tab. Each widget is inited
 * in a fresh shell, and its rows are read from the first `DatatableGrid` once the grid has loaded.
 * Add Objects and Add Fields are reproduced through `createObject` and `createField`, which build
 * the same metadata rows the dialogs validate and deploy. Clone and delete are run through `ok`,
 * which calls a dialog's private OK step by reflection. Message dialogs are closed as they open,
 * and their texts are collected in the shared `messages` list, which `messages()` reads and
 * clears. The connection and display are static and set up once before any shell is made.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import static com.raldefen.renrotix.internal.connection.ConnectionToolsIT.item;
import static com.raldefen.renrotix.internal.connection.OrgStandIn.*;
import static com.raldefen.renrotix.ui.HeadlessParts.closeMessages;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.press;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.clonefields.CloneFieldsDialog;
import com.raldefen.renrotix.internal.clonefields.DeleteFieldsDialog;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.FieldPreviewValue;
import com.raldefen.renrotix.internal.connection.model.ListView;
import com.raldefen.renrotix.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.renrotix.internal.editor.queryeditor.QueryBuilder;
import com.raldefen.renrotix.internal.fieldgroup.FieldGroupService;
import com.raldefen.renrotix.internal.reports.picklistvalues.model.PicklistValueReportEntry;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.conneditor.ObjectsDeleteDialog;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.model.FieldsFilterType;
import com.sforce.soap.metadata.ApexTrigger;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.raldefen.renrotix.internal.view.soqlresult.model.ViewDataType;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against the org stand-in: the object editor's tabs as widgets in a shell,
 * the OK of the bulk create/clone/delete dialogs for objects and fields, and Query Object's field groups.
 */
class ObjectEditorIT {

	/**
	 * Built once per run; the remainder keeps the number to at most five digits, so labels such as
	 * "OE12345 Gadget" stay short while differing from one run to the next.
	 */
	private static final String TAG = "OE" + System.nanoTime() % 100000;
	static Connection conn;
	static Display display;
	/** Texts of the program's message dialogs, closed as they open; questions are answered Yes. */
	static final List<String> messages = new ArrayList<>();
	final Shell shell = new Shell(display);

	@BeforeAll
	static void connect() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Object Editor Org");
		offUi(() -> conn.getSobjects(false)); // as the Explorer has loaded them before any editor opens
		// Registers the shared list, so every dialog text shown from here on lands in `messages`
		// until `messages()` drains it.
		closeMessages(messages);
	}

	@AfterEach
	void close() {
		// Disposing the shell also disposes every widget a test built in it.
		shell.dispose();
	}

	@Test
	void fieldsTabListsTheObjectsFieldsAndParentChildTabItsRelationships() {
		FieldsWidget fields = new FieldsWidget(shell, conn, "Account");
		fields.init();
		// `containsAll` rather than equality, so the test does not depend on the object's full
		// field list or its order.
		assertTrue(names(rows(fields), f -> ((SobjectField) f).getName())
				.containsAll(List.of("Name", "Region__c", "ParentId")));
		ParentChildFieldsWidget parentChild = new ParentChildFieldsWidget(shell, conn, "Account");
		parentChild.init();
		assertFalse(rows(parentChild).isEmpty());
	}

	/*
	 * The bulk dialogs' connection combo asks the workbench for the current connection, so they can't be
	 * created here: the tests run what their OK runs, the clone/delete steps being the dialogs' own.
	 */
	@Test
	void addObjectsDeploysTheRowsAsCustomObjects() {
		String name = createObject(TAG + " Gadget");
		// The regex cuts everything from the first "(" on, so an extended type of "Text(80)"
		// compares as "Text" whatever its length.
		assertEquals("Text", offUi(() -> conn.getSobject(name, new NullProgressMonitor())).getField("Name").getTypeExtended().replaceAll("\\(.*", ""));
	}

	@Test
	void addFieldsDeploysTheRowsAsCustomFields() {
		// Only the object and label are set on the row, so 255 is the length the default Text
		// field gets.
		assertEquals(255, createField("Contact", TAG + " Shoe Size").getLength());
	}

	@Test
	void cloneFieldsCopiesTheSelectedFieldsToTheTargetObject() {
		SobjectField notes = offUi(() -> conn.getSobject("Budget__c", new NullProgressMonitor())).getField("Notes__c");
		CloneFieldsDialog dialog = new CloneFieldsDialog(shell, conn, "Budget__c", List.of(notes));
		// Runs the dialog's private `cloneFields` step with the same connection as source and
		// target, copying `Budget__c`'s `Notes__c` to `Case`; the empty list and "no_access" fill
		// the step's remaining parameters.
		offUi(() -> ok(dialog, "cloneFields", conn, conn.getSobjectSummary("Budget__c"), conn, conn.getSobjectSummary("Case"),
				List.of(notes), List.of(), "no_access", new NullProgressMonitor()));
		// The target is described again after the clone, so the copy is read from the org and not
		// from the dialog's input.
		SobjectField copy = offUi(() -> conn.getSobject("Case", new NullProgressMonitor())).getField("Notes__c");
		assertEquals(notes.getLength(), copy.getLength());
	}

	@Test
	void deleteFieldsAndDeleteObjectsRemoveThemFromTheOrg() {
		String name = createObject(TAG + " Doomed");
		SobjectField weight = createField(name, "Weight");
		DeleteFieldsDialog delete = new DeleteFieldsDialog(shell, conn, name, List.of(weight));
		// The delete step is given the created field; the next line looks it up as `Weight__c` on
		// a fresh describe.
		offUi(() -> ok(delete, "deleteFields", conn, conn.getSobjectSummary(name), List.of(weight), false, new NullProgressMonitor()));
		assertNull(offUi(() -> conn.getSobject(name, new NullProgressMonitor())).getField("Weight__c"));

		ObjectsDeleteDialog deleteObjects = new ObjectsDeleteDialog(shell, conn, List.of(conn.getSobjectSummary(name)));
		// `create()` builds the dialog's shell without opening it modally, so the test can press
		// its button and carry on.
		deleteObjects.create();
		press(deleteObjects.getShell(), "Yes, Delete");
		// The success text arrives through the closed message dialog; draining it here also keeps
		// it out of any later check.
		assertEquals(List.of("Object has been deleted successfully"), messages());
		assertTrue(conn.getSobjects(false).getSobjects().stream().noneMatch(o -> o.getName().equals(name)));
	}

	/** What Add Objects deploys for a row with the label typed in. */
	private static String createObject(String label) {
		// A single row with only the label typed; `getApi()` then gives the API name derived from
		// it, which is also the method's result.
		List<MetadataEditObject> rows = List.of(new MetadataEditObject().set("Label", label));
		List<MetadataFieldInfo> columns = MetadataEditUtils.getObjectFields();
		// `validate` returns null when the rows pass, so any validation text fails the test here
		// before the deploy.
		assertNull(MetadataEditUtils.validate(columns, rows));
		var result = offUi(() -> conn.getMetadataHandler().createMetadata(MetadataType.CustomObject,
				rows.stream().map(r -> r.toMetadata(columns)).toList(), new NullProgressMonitor()));
		assertTrue(result.isSuccess(), result.getErrorDetails());
		// The object list is reloaded (`true`) so `getSobjectSummary` can find the object that was
		// just deployed.
		offUi(() -> conn.getSobjects(true));
		assertNotNull(conn.getSobjectSummary(rows.get(0).getApi()));
		return rows.get(0).getApi();
	}

	/** What Add Fields deploys (one object file holding the fields) for a row with the label typed in, a Text field by default. */
	private static SobjectField createField(String sobj, String label) {
		MetadataEditField row = new MetadataEditField().set("Object", sobj).set("Label", label);
		List<MetadataFieldInfo> columns = offUi(() -> MetadataEditUtils.getFieldFields(conn));
		assertNull(MetadataEditUtils.validate(columns, List.of(row)));
		// The deploy package holds one object file that carries only the new field, and the
		// manifest names that field as `object.apiName`.
		CustomObject obj = new CustomObject();
		obj.setFields(new CustomField[] { (CustomField) row.toMetadata(columns) });
		MetadataPackage pkg = new MetadataPackage(conn.getSfdcSession().getVersion());
		MetadataUtils.writeFile(new File(pkg.getDir(), MetadataType.CustomObject.getFileName(sobj)), obj);
		pkg.add(MetadataType.CustomField, List.of(sobj + "." + row.getApi()));
		var result = offUi(() -> conn.getMetadataHandler().createMetadata(pkg, new NullProgressMonitor()));
		assertTrue(result.isSuccess(), result.getErrorDetails());
		// The describe is forced (`true`) so the new field appears; the assertion message is the
		// API name that was looked for.
		SobjectField created = offUi(() -> conn.getSobject(sobj, true, new NullProgressMonitor())).getField(row.getApi());
		assertNotNull(created, row.getApi());
		return created;
	}

	/** A step of a dialog's OK, which it runs in a job. */
	private static void ok(Object dialog, String step, Object... args) {
		try {
			// Picks the first declared method with that name and ignores overloads and inherited
			// methods; `orElseThrow` fails the test if the dialog has no such step.
			Method method = Stream.of(dialog.getClass().getDeclaredMethods()).filter(m -> m.getName().equals(step)).findFirst().orElseThrow();
			method.setAccessible(true);
			method.invoke(dialog, args);
		} catch (ReflectiveOperationException e) {
			// For an `InvocationTargetException` the cause is the step's own exception, so a
			// failing step surfaces with its real error.
			throw new IllegalStateException(e.getCause());
		}
	}

	@Test
	void queryObjectBuildsTheSoqlOfTheFieldGroupThatTheOrgRuns() {
		// The all-custom-fields group must bring in the custom `Region__c` and leave out the
		// standard `Industry`.
		String soql = offUi(() -> new QueryBuilder().buildQuery(conn, "Account", FieldGroupService.fg_all_custom_fields, null, FieldsFilterType.all, true));
		assertTrue(soql.contains("Region__c") && !soql.contains("Industry"), soql);
		// The built SOQL is run against the org, so a query the org rejects fails the test.
		offUi(() -> conn.executeSoqlAllRows(soql, new NullProgressMonitor()));
	}

	@Test
	void picklistValuesAndFieldPreviewValuesComeFromTheOrg() {
		ObjectPicklistValuesDialog picklists = new ObjectPicklistValuesDialog(shell, conn, "Account", List.of("Region__c"));
		picklists.create();
		// The values are compared in the order the dialog's table lists them.
		assertEquals(List.of("AMER", "APAC", "EMEA"), names(rows(picklists.getShell()),
				e -> ((PicklistValueReportEntry) e).getValue()));
		// Stores TAG in AccountNumber so the preview of that field has a value this run is known
		// to have written.
		insert(TAG + " Preview", "AccountNumber", TAG);
		SobjectFieldPreviewDataWidget preview = new SobjectFieldPreviewDataWidget(shell, conn, "Account", "AccountNumber");
		preview.init();
		assertTrue(names(rows(preview), v -> String.valueOf(((FieldPreviewValue) v).getValue()))
				.contains(TAG));
	}

	@Test
	void listViewsTabListsTheViewsAndDataTabPreviewsTheSoqlOfOne() {
		ListViewsWidget listViews = new ListViewsWidget(shell, conn, "Account");
		listViews.init();
		// Takes the list view by developer name; `orElseThrow` fails the test if the tab does not
		// list it.
		ListView emea = rows(listViews).stream().map(ListView.class::cast).filter(v -> v.getDeveloperName().equals("EMEA_Accounts")).findFirst()
				.orElseThrow();
		insert(TAG + " Emea", "Region__c", "EMEA");
		insert(TAG + " Amer", "Region__c", "AMER");
		// Stored before the Data tab is built, so the tab opens in record-preview mode for
		// Account.
		Preferences.setViewDataType(conn, "Account", ViewDataType.preview_records);
		ObjectDataTab data = new ObjectDataTab(shell, conn, "Account");
		data.init();
		SoqlDatagrid grid = find(data, SoqlDatagrid.class).get(0);
		// Data tab → List Views → EMEA Accounts, chosen on the UI thread as from the grid's menu
		RfeMenuManager menu = new RfeMenuManager(new MenuManager());
		// Builds the same preview menu the grid offers, then walks it by label: first "List
		// Views", then the view's label.
		data.addPreviewMenuItems(menu);
		IAction pick = item(item(menu.getMenuManager(), "List Views"), emea.getLabel());
		// Run on the test thread, which is the UI thread here, as a click from the menu would run
		// it.
		pick.run();
		// An empty list means choosing the view raised no message dialog.
		assertEquals(List.of(), messages());
		// Waits past any result that still holds the AMER record, so the check below reads the
		// list view's filtered rows rather than an earlier preview.
		waitFor(() -> !grid.isExecuting() && grid.getQueryState().getRecords() != null
				&& grid.getQueryState().getRecords().stream().noneMatch(r -> (TAG + " Amer").equals(r.getString("Name"))));
		List<String> names = grid.getQueryState().getRecords().stream().map(r -> r.getString("Name")).toList();
		assertTrue(names.contains(TAG + " Emea"), names.toString());
	}

	@Test
	void metadataTabsListRecordTypesTriggersValidationRulesAndLayouts() throws Exception {
		// The labels are sorted first, so the order in which the widget lists record types does
		// not matter.
		assertEquals(List.of("Customer Account", "Master", "Partner Account"), names(rows(init(new RecordTypesWidget(shell, conn, "Account"))),
				r -> ((RecordTypeInfo) r).getLabel()).stream().sorted().toList());
		ApexTrigger trigger = new ApexTrigger();
		trigger.setApiVersion(58.0);
		// Deploys a trigger the same way `createField` deploys fields: its meta XML and body are
		// written into the package directory and named in the manifest.
		MetadataPackage pkg = new MetadataPackage(conn.getSfdcSession().getVersion());
		File file = new File(pkg.getDir(), "triggers/" + TAG + "Trigger.trigger");
		MetadataUtils.writeFile(new File(file.getPath() + "-meta.xml"), trigger);
		Files.writeString(file.toPath(), "trigger " + TAG + "Trigger on Account (before insert) { }");
		pkg.add(MetadataType.ApexTrigger, List.of(TAG + "Trigger"));
		var deployed = offUi(() -> conn.getMetadataHandler().createMetadata(pkg, new NullProgressMonitor()));
		assertTrue(deployed.isSuccess(), deployed.getErrorDetails());
		assertEquals(List.of(TAG + "Trigger"), names(rows(init(new ObjectTriggersWidget(shell, conn, "Account"))),
				t -> ((SfdcRecord) t).getString("Name")));
		// a custom object's rules are asked by its id, which its details get from the metadata list after the describe
		waitFor(() -> offUi(() -> conn.getSobject("Budget__c", new NullProgressMonitor())).getId() != null);
		assertEquals(List.of("Amount_Positive"), names(rows(init(new ValidationRulesWidget(shell, conn, "Budget__c"))),
				v -> ((SfdcRecord) v).getString("ValidationName")));
		assertEquals(List.of("Budget Layout"), names(rows(init(new PageLayoutsWidget(shell, conn, "Budget__c"))),
				l -> ((SfdcRecord) l).getString("Name")));
	}

	/**
	 * Returns the widget so that it can be inited and passed to `rows` in one expression.
	 */
	private static <T extends Initable> T init(T widget) {
		widget.init();
		return widget;
	}

	/**
	 * Inserts an Account with a Name and one more field; a record error fails the test and shows
	 * the org's errors.
	 */
	private static void insert(String name, String field, String value) {
		SfdcRecord rec = new SfdcRecord().setNew(true).setField("Name", name).setField(field, value);
		offUi(() -> conn.insertRecords(new SfdcRecordSet(conn.getSobject("Account", null), List.of(rec)), new NullProgressMonitor()));
		assertFalse(rec.isErrored(), String.valueOf(rec.getErrors()));
	}

	/** The rows of the first table in the control, once its load has filled it. */
	private static List<?> rows(Composite control) {
		// Waits until the grid has at least one record, so it is only used on tables expected to
		// fill.
		DatatableGrid<?> grid = grid(control);
		waitFor(() -> !grid.getAllRecords().isEmpty());
		return grid.getAllRecords();
	}

	private static DatatableGrid<?> grid(Composite control) {
		// Widgets build their grid on their own, so this waits for one to exist before taking the
		// first.
		waitFor(() -> !find(control, DatatableGrid.class).isEmpty());
		return find(control, DatatableGrid.class).get(0);
	}

	private static List<String> names(List<?> rows, Function<Object, String> name) {
		return rows.stream().map(name).collect(Collectors.toList());
	}

	private static List<String> messages() {
		// Copies the texts and then clears the list, so each call returns only the texts shown
		// since the previous call.
		List<String> seen = new ArrayList<>(messages);
		messages.clear();
		return seen;
	}
}
