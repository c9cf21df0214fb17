package com.raldefen.renrotix.internal.actionstoggler;

import static com.raldefen.renrotix.internal.connection.OrgStandIn.*;
import static com.raldefen.renrotix.ui.HeadlessParts.closeMessages;
import static com.raldefen.renrotix.ui.HeadlessParts.describe;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.comparepagelayouts.ComparePageLayoutsUsageService2;
import com.raldefen.renrotix.internal.comparepagelayouts.ComparePageLayoutsWidget;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelFields;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.listviewmgmt.model.ListViewMgmtEntry;
import com.raldefen.renrotix.internal.metadatadependency.MetadataDependencyService;
import com.raldefen.renrotix.internal.pagelayoutdetails.PageLayoutDetailsModel;
import com.raldefen.renrotix.internal.pagelayoutdetails.PageLayoutDetailsService;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.sforce.soap.metadata.UiBehavior;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the org stand-in, through the services their widgets call: metadata
 * dependency, Actions Toggler, list views, compare page layouts, page layout details, custom labels.
 */
class MetadataToolsIT {

	/**
	 * Namespace attribute put on the root element of every deployed XML file, package.xml
	 * included.
	 */
	private static final String NS = "xmlns=\"http://soap.sforce.com/2006/04/metadata\"";
	/**
	 * Shared by the whole class; deploy makes a new subfolder in it on each call, so one deploy
	 * never sends another's files.
	 */
	@TempDir
	static Path dir;
	static Connection conn;
	static Display display;
	/**
	 * "H5" plus the first six hex digits of a random UUID, e.g. "H53f9a1c". That is a valid Apex
	 * name, and with JUnit's default per-method instances each test gets its own tag.
	 */
	final String tag = "H5" + UUID.randomUUID().toString().substring(0, 6);

	@BeforeAll
	static void connect() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Metadata Tools Org");
		// Turned off here so that grid.save in the custom labels test goes ahead without a
		// confirmation.
		conn.getConnConfig().setConfirmDatagridSaves(false);
	}

	@Test
	void dependencyShowsWhatAClassUsesAndWhatUsesIt() throws Exception {
		// The new class calls AccountService.budgetTotal, which makes it a dependent that should
		// show as "Referenced By" on AccountService.
		deploy(Map.of("classes/" + tag + ".cls", "public class " + tag + " { Decimal d = AccountService.budgetTotal(null); }",
				"classes/" + tag + ".cls-meta.xml", "<ApexClass " + NS + "><apiVersion>59.0</apiVersion></ApexClass>"), "ApexClass", tag);
		var comps = offUi(() -> MetadataDependencyService.instance.getDependency(conn, MetadataType.ApexClass, "\"AccountService\"",
				new NullProgressMonitor()));
		// Exactly one component is expected back for the one class asked about.
		assertEquals(1, comps.size());
		// Each dependency is flattened to "type refType refName", e.g. "References CustomObject
		// Budget", so containsAll can compare plain strings.
		List<String> found = comps.get(0).getDependencies().stream().map(d -> d.getDependnecyType() + " " + d.getRefType() + " " + d.getRefName()).toList();
		// child components get their full names from the metadata list; objects keep the name the org gives
		assertTrue(found.containsAll(List.of("References CustomField Budget__c.Amount__c", "References CustomObject Budget",
				"Referenced By ApexClass " + tag)), found.toString());
	}

	@Test
	void togglerDeactivatesATriggerAndAValidationRule() throws Exception {
		// A validation rule is named by its object, so the package.xml member is "Account." + the
		// rule's own name from inside Account.object.
		String trig = tag + "Trg", rule = "Account." + tag + "Rule";
		deploy(Map.of("triggers/" + trig + ".trigger", "trigger " + trig + " on Account (before insert) { }",
				"triggers/" + trig + ".trigger-meta.xml", "<ApexTrigger " + NS + "><apiVersion>59.0</apiVersion><status>Active</status></ApexTrigger>",
				"objects/Account.object", "<CustomObject " + NS + "><validationRules><fullName>" + tag + "Rule</fullName><active>true</active>"
						+ "<errorConditionFormula>false</errorConditionFormula><errorMessage>No</errorMessage></validationRules></CustomObject>"),
				"ApexTrigger", trig, "ValidationRule", rule);
		ActionsTogglerHandler handler = new ActionsTogglerHandler(conn);
		ActionsTogglerModel model = read(handler);
		// Called after the read and before the two setActive calls below, so those two items are
		// the only changes made after it.
		model.initInitialState();
		item(model, trig).setActive(false);
		item(model, rule).setActive(false);
		assertTrue(offUi(() -> handler.deployChanges(model, new NullProgressMonitor())).isSuccess());

		// The state is read back from the org rather than from the edited model, so the checks see
		// what the deploy actually did.
		ActionsTogglerModel after = read(handler);
		assertFalse(item(after, trig).isActive() || item(after, rule).isActive());
		assertTrue(item(after, "BudgetTrigger").isActive(), "unchanged items are left as they are");
		// The object comes from the trigger's "on Account" clause.
		assertEquals("Account", item(after, trig).getSobject());
	}

	@Test
	void listViewsAreRenamedRelabelledAndDeleted() throws Exception {
		// Both list views go into one Account.object file and are listed as two ListView members.
		deploy(Map.of("objects/Account.object", "<CustomObject " + NS + ">" + listView(tag + "A") + listView(tag + "B") + "</CustomObject>"),
				"ListView", "Account." + tag + "A", "ListView", "Account." + tag + "B");
		List<ListViewMgmtEntry> views = listViews();
		ListViewMgmtEntry a = view(views, tag + "A"), b = view(views, tag + "B");
		// A missing id would mean the metadata entry was not matched to its ListView record.
		assertNotNull(a.getId(), "joined with its ListView row");
		a.setName(tag + "C");
		a.setLabel("Renamed " + tag);
		b.setDeleted(true);
		// The renamed entry goes in the first list and the entry marked deleted in the second.
		offUi(() -> conn.getListViewsHandler().saveChanges(List.of(a), List.of(b), new NullProgressMonitor()));
		assertTrue(a.getErrors().isEmpty() && b.getErrors().isEmpty(), a.getErrors() + " " + b.getErrors());
		// Only one view with the tag may remain, e.g. ["H53f9a1cC=Renamed H53f9a1c"]. A fails to
		// be gone if the rename made a copy, and B if the delete failed.
		assertEquals(List.of(tag + "C=Renamed " + tag), listViews().stream().filter(v -> v.getName().startsWith(tag))
				.map(v -> v.getName() + "=" + v.getLabel()).toList());
	}

	@Test
	void comparePageLayoutsShowsEachLayoutsUseOfAField() throws Exception {
		// Adds a second Account layout with Region__c read-only, next to the seeded "Account
		// Layout" where the field is editable.
		String ours = deployLayout();
		ComparePageLayoutsModelFields fields = offUi(() -> ComparePageLayoutsUsageService2.instance.getPageLayoutsUsageInfo(conn,
				picked("Account"), new NullProgressMonitor())).fieldsModel;
		SobjectField region = fields.getItems().stream().filter(f -> f.getName().equals("Region__c")).findFirst().orElseThrow();
		assertEquals("Region", region.getLabel(), "labelled from FieldDefinition");
		// The count of distinct names equals the size only if no field appears twice, for example
		// once for each layout.
		assertEquals(fields.getItems().size(), fields.getItems().stream().map(SobjectField::getName).distinct().count(), "each field listed once");
		assertNotNull(fields.getItemUsage(region, layout(fields.getLayouts(), "Account-Account Layout")), "usage keyed by the layout's name");
		assertEquals(UiBehavior.Edit, fields.getItemUsage(region, layout(fields.getLayouts(), "Account-Account Layout")).getType());
		assertEquals(UiBehavior.Readonly, fields.getItemUsage(region, layout(fields.getLayouts(), "Account-" + ours)).getType());
		// The row differs because the behaviour is Edit in one layout and Readonly in the other.
		assertTrue(fields.isRowDiffers(region));
	}

	@Test
	void comparePageLayoutsLabelsTheFieldsOfACustomObject() {
		ComparePageLayoutsModelFields fields = offUi(() -> ComparePageLayoutsUsageService2.instance.getPageLayoutsUsageInfo(conn,
				picked("Budget__c"), new NullProgressMonitor())).fieldsModel;
		assertEquals("Amount", fields.getItems().stream().filter(f -> f.getName().equals("Amount__c")).findFirst().orElseThrow().getLabel());
	}

	@Test
	void comparePageLayoutsTellsOfAnObjectWithoutLayouts() {
		List<String> messages = new ArrayList<>();
		// Messages are handed to closeMessages, and the list must still be empty at the end, so
		// the missing layouts show only as text in the widget.
		closeMessages(messages);
		Shell shell = new Shell(display);
		try {
			new ComparePageLayoutsWidget(shell, conn, offUi(() -> picked("Contact")), title -> {
			});
			// Waits until the Eclipse job manager has nothing running, so whatever the widget
			// started in the background has finished.
			waitFor(Job.getJobManager()::isIdle);
			assertTrue(describe(shell).contains("doesn't have any page layouts]") && messages.isEmpty(), describe(shell) + messages);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void pageLayoutDetailsListFieldsAndButtonsPerLayout() throws Exception {
		String ours = deployLayout();
		PageLayoutDetailsModel model = offUi(() -> PageLayoutDetailsService.instance.getPageLayoutDetails(conn, List.of(picked("Account")),
				new NullProgressMonitor()));
		// The row for Region__c on the layout this test deployed. The seeded layout has a row for
		// the same field.
		Record region = model.getFields().stream().filter(r -> ours.equals(r.getString("pageLayoutName")) && "Region__c".equals(r.getString("name")))
				.findFirst().orElseThrow();
		// "Read" matches the Readonly behaviour, "Main" is the section label in the deployed
		// layout, and "Region" is the field label.
		assertEquals("Read/Main/Region", region.getString("mode") + "/" + region.getString("section") + "/" + region.getString("label"));
		assertNotNull(region.getString("pageLayoutId"), "joined with the Layout row");
		// The button row comes from the layout's customButtons entry Google_Search.
		Record button = model.getCustomButtons().stream().filter(r -> ours.equals(r.getString("pageLayoutName"))).findFirst().orElseThrow();
		assertEquals("Google Search/Detail Page Link", button.getString("MasterLabel") + "/" + button.getString("DisplayType"));
	}

	@Test
	void customLabelsGridShowsLabelsAndSavesAnEditedValue() {
		// the statement ActionsManager.manageCustomLabels gives the results view (org without namespace)
		String soql = "select MasterLabel, Name, Value, Category, Language, ManageableState, NamespacePrefix, Id, "
				+ "IsProtected, LastModifiedBy.Name, LastModifiedDate from ExternalString where NamespacePrefix = null order by Name";
		Shell shell = new Shell(display);
		try {
			SoqlDatagrid grid = query(shell, soql);
			SfdcRecord greeting = grid.getQueryState().getRecords().stream().filter(r -> r.getString("Name").equals("Greeting")).findFirst().orElseThrow();
			grid.setValue(greeting, "Value", "Hello " + tag);
			grid.save(null, false);
			// The grid is still dirty if the save failed, and the record's errors then become the
			// failure message.
			assertFalse(grid.isDirty(), String.valueOf(greeting.getErrors()));
			// A second grid re-runs the query, so the value is checked as the org now holds it.
			assertTrue(query(shell, soql).getQueryState().getRecords().stream().anyMatch(r -> ("Hello " + tag).equals(r.getString("Value"))));
		} finally {
			shell.dispose();
		}
	}

	private static SoqlDatagrid query(Shell shell, String soql) {
		SoqlDatagrid grid = new SoqlDatagrid(shell, null, true);
		grid.setNewInput(null, conn, soql, soql, SoqlQueryState.default_batchsize, new ScriptExecutionOptions());
		// Blocks until the grid has finished running the query; a failed query then fails the test
		// with the statement as its message.
		waitFor(() -> !grid.isExecuting());
		assertFalse(grid.isExecutionError(), soql);
		return grid;
	}

	/** An Account layout beside the seeded one: Region__c read only, the Google_Search link; gives its name. */
	private String deployLayout() throws Exception {
		// Section "Main" holds Region__c with Readonly behaviour. The layout's full name is
		// "Account-" + tag, and only the tag is returned.
		deploy(Map.of("layouts/Account-" + tag + ".layout", "<Layout " + NS + "><customButtons>Google_Search</customButtons><layoutSections>"
				+ "<label>Main</label><layoutColumns><layoutItems><behavior>Readonly</behavior><field>Region__c</field></layoutItems>"
				+ "</layoutColumns></layoutSections></Layout>"), "Layout", "Account-" + tag);
		return tag;
	}

	/** The object as the widgets' object pickers offer it (layoutable data objects). */
	private static String picked(String name) {
		// Returns the name unchanged, so the call serves as a check that the object is offered:
		// orElseThrow() throws NoSuchElementException when it is not layoutable, not a data
		// object, or not found.
		return conn.getSobjects(false).getSobjects().stream().filter(o -> o.isLayoutable() && o.isDataObject() && o.getName().equals(name))
				.findFirst().orElseThrow().getName();
	}

	private static MetadataResource layout(List<MetadataResource> layouts, String fullName) {
		return layouts.stream().filter(l -> l.getFullName().equals(fullName)).findFirst().orElseThrow(() -> new AssertionError(fullName));
	}

	private static String listView(String name) {
		// A minimal list view with one column, Everything scope, and its name as its label.
		return "<listViews><fullName>" + name + "</fullName><columns>ACCOUNT.NAME</columns><filterScope>Everything</filterScope><label>"
				+ name + "</label></listViews>";
	}

	private static List<ListViewMgmtEntry> listViews() {
		return offUi(() -> conn.getListViewsHandler().getListViews(List.of("Account"), new NullProgressMonitor()));
	}

	private static ListViewMgmtEntry view(List<ListViewMgmtEntry> views, String name) {
		return views.stream().filter(v -> v.getName().equals(name)).findFirst().orElseThrow(() -> new AssertionError(name));
	}

	/** As ActionsTogglerWidget loads its grid, for triggers and validation rules. */
	private static ActionsTogglerModel read(ActionsTogglerHandler handler) {
		// Completed by whichever callback fires. join then returns the model, or rethrows a read
		// failure wrapped in a CompletionException.
		CompletableFuture<ActionsTogglerModel> done = new CompletableFuture<>();
		handler.readCurrentState(new ActionsTogglerFilters().setTypes(List.of(MetadataType.ApexTrigger, MetadataType.ValidationRule)),
				done::complete, done::completeExceptionally);
		// Waits until one of the two callbacks has completed the future.
		waitFor(done::isDone);
		return done.join();
	}

	private static ActionsTogglerItem item(ActionsTogglerModel model, String fullName) {
		return model.getAllItems().stream().filter(i -> i.getFullName().equals(fullName)).findFirst().orElseThrow(() -> new AssertionError(fullName));
	}

	/** Deploys the files with a package.xml of the given type/member pairs. */
	private static void deploy(Map<String, String> files, String... members) throws Exception {
		Path src = Files.createTempDirectory(dir, "src");
		String types = "";
		for (Map.Entry<String, String> f : files.entrySet()) {
			// Parent folders come from the relative key, e.g. "objects/Account.object" creates
			// objects/ first.
			Files.createDirectories(src.resolve(f.getKey()).getParent());
			Files.writeString(src.resolve(f.getKey()), f.getValue());
		}
		// Members come in type-then-name pairs, e.g. ("ApexTrigger", trig, "ValidationRule", rule)
		// gives two types elements. An odd count fails with an index error at members[i + 1].
		for (int i = 0; i < members.length; i += 2) {
			types += "<types><members>" + members[i + 1] + "</members><name>" + members[i] + "</name></types>";
		}
		Files.writeString(src.resolve("package.xml"), "<Package " + NS + ">" + types + "<version>59.0</version></Package>");
		var result = offUi(() -> conn.getMetadataHandler().deploy(src.toFile(), null, new NullProgressMonitor()));
		// The deploy's error details become the failure message.
		assertTrue(result.isSuccess(), result.getErrorDetails());
	}
}
