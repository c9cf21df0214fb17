/*
 * Connects once to the org named Users Org and drives the program's user, role, profile/permission
 * set and assignment services through offUi, plus a few widgets and dialogs built on a fresh Shell
 * for each test. Tests that need their own records create them with insert, with TAG in their
 * names, so each run's records are told apart from earlier runs and from the org's fixed users and
 * permission sets. Grids filled by background jobs are read only once the job manager is idle. The
 * callback-based assignment fetch is turned into a future and awaited.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import static com.raldefen.renrotix.internal.connection.ConnectionToolsIT.answer;
import static com.raldefen.renrotix.internal.connection.ConnectionToolsIT.click;
import static com.raldefen.renrotix.internal.connection.OrgStandIn.*;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.bulkassigner.permsets.PermAssignerDataModel;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.compareprosets.CompareProsetsWidget;
import com.raldefen.renrotix.internal.compareprosets.GlobalProsetSecurityHandler;
import com.raldefen.renrotix.internal.compareprosets.objects.ObjectSecurityModel;
import com.raldefen.renrotix.internal.compareusers.CompareUsersEntityType;
import com.raldefen.renrotix.internal.compareusers.CompareUsersHandler;
import com.raldefen.renrotix.internal.compareusers.CompareUsersModel;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersObjectAccess;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.PermAssignmentInfo;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.manageprosets.ProsetsWidget;
import com.raldefen.renrotix.internal.manageprosets.ViewResourceAccessDialog;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetAccess;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetType;
import com.raldefen.renrotix.internal.usersmgmt.model.UserRoleRecord;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against the org stand-in: users, their comparison, roles, object access,
 * profiles/permsets with their users, copying permset security, and the bulk assigner.
 */
class UsersIT {

	/**
	 * The nanoTime suffix keeps the usernames and permission set names created here from repeating
	 * between runs.
	 */
	private static final String TAG = "Usr" + System.nanoTime();
	private static final NullProgressMonitor M = new NullProgressMonitor();
	private static Connection conn;
	private static Display display;
	private final Shell shell = new Shell(display);

	@BeforeAll
	static void setUp() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Users Org");
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	@Test
	void searchedUserIsInactivatedActivatedAndGetsANewPassword() {
		// The profile Id is fetched by a query on the profile name while the record is being
		// built, before insert runs.
		String id = insert("User", new SfdcRecord().setField("LastName", TAG).setField("Username", TAG + "@stub-org.example")
				.setField("Email", TAG + "@stub-org.example").setField("Alias", "utest").setField("TimeZoneSidKey", "GMT")
				.setField("ProfileId", offUi(() -> conn.executeSoqlAllRows("select Id from Profile where Name = 'Standard User'", M)).getRecords().get(0).getId())
				.setField("LocaleSidKey", "en_US").setField("LanguageLocaleKey", "en_US").setField("EmailEncodingKey", "UTF-8"));
		UserService service = conn.getUsersHandler();
		UserSearchCriteriaReq req = new UserSearchCriteriaReq();
		// The search must return exactly the inserted user; the next line compares the whole id
		// list.
		req.userName = "Nobody, " + TAG;
		req.userProfile = "Standard";
		assertEquals(List.of(id), offUi(() -> service.searchUsers(req, M)).stream().map(UserRecord::getId).collect(Collectors.toList()));
		// setActive returns one result per user; the first one carrying no error means the change
		// was saved.
		assertFalse(offUi(() -> service.setActive(false, List.of(id), M)).get(0).isErrored());
		assertFalse(offUi(() -> service.searchUsers(req, M)).get(0).getActive());
		offUi(() -> service.setActive(true, List.of(id), M));
		assertTrue(offUi(() -> service.searchUsers(req, M)).get(0).getActive());
		// resetPassword with true is expected to hand back a non-blank generated password.
		assertFalse(offUi(() -> conn.resetPassword(id, true)).getPassword().isBlank());
		UserSearchCriteriaReq byRole = new UserSearchCriteriaReq();
		byRole.userRole = "Sales";
		assertEquals(List.of("Jane Sales"), offUi(() -> service.searchUsers(byRole, M)).stream().map(UserRecord::getName).collect(Collectors.toList()));
	}

	@Test
	void aSearchedUserFetchedByIdIsListedOnce() {
		// getUser is called for an id the search already returned; the count below proves it is
		// not added to the service's list a second time.
		UserService service = new UserService(conn);
		String id = offUi(() -> service.searchUsers(true, "Jane", M)).get(0).getId();
		assertEquals("Jane Sales", offUi(() -> service.getUser(id, M)).getName());
		assertEquals(1, service.getUsers().stream().filter(user -> id.equals(user.getId())).count());
	}

	@Test
	void usersLoadAgainAfterTheCacheIsCleared() {
		UserService service = new UserService(conn);
		String id = users("jane.sales@").get(0).getId();
		// After clearing, getUser can only succeed by loading the user again.
		service.clearCache();
		assertEquals("Jane Sales", offUi(() -> service.getUser(id, M)).getName());
		// what the import's user lookups and alias check load: getUsers with no query
		List<String> names = offUi(() -> service.getActiveUsers(null, M)).stream().map(UserRecord::getName).collect(Collectors.toList());
		assertTrue(names.containsAll(List.of("Ada Admin", "Jane Sales")), names.toString());
	}

	@Test
	void comparedUsersShowTheObjectAccessOfTheirProfilesAndPermsets() {
		// A comma-separated username criterion returns both users, in the order asserted below.
		List<UserRecord> users = users("admin@, jane.sales@");
		CompareUsersModel model = offUi(() -> new CompareUsersHandler().getEntityModel(users, null, CompareUsersEntityType.Objects, M));
		List<String> objects = model.getEntities().stream().map(e -> e.getKey()).collect(Collectors.toList());
		// Column positions are looked up by object name rather than assumed, since the handler
		// decides the entity order.
		int budget = objects.indexOf("Budget__c"), account = objects.indexOf("Account");
		assertEquals(List.of("Ada Admin", "Jane Sales"), model.getUsers().stream().map(UserRecord::getName).collect(Collectors.toList()));
		// Account from their profiles, Budget__c from jane's permission set only
		assertEquals(Arrays.asList("CRUDVM", "CRU", null, "CRUD"), Arrays.asList(code(model, 0, account), code(model, 1, account),
				code(model, 0, budget), code(model, 1, budget)));
	}

	@Test
	void rolesComeAsAHierarchyUnderTheirParents() {
		UserService service = conn.getUsersHandler();
		// what the roles widget's job loads
		assertEquals(List.of("CEO", "Sales Manager"), offUi(() -> service.getRoles(true, M)).stream()
				.map(UserRoleRecord::getName).collect(Collectors.toList()));
		// The tree is read after getRoles has loaded the roles; its first root is CEO.
		UserRoleRecord ceo = service.getRolesTree().get(0);
		assertEquals(List.of("CEO", "Sales Manager", "CEO"), List.of(ceo.getName(), ceo.getChildren().get(0).getName(),
				service.getRole(ceo.getChildren().get(0).getParentRoleId()).getName()));
		// CEO has one role below it in total, the Sales Manager role.
		assertEquals(1, ceo.getCumulativeChildrenCount());
		assertEquals(List.of(1, 1), List.of(ceo.getAssignedUsers(), ceo.getChildren().get(0).getAssignedUsers()));
	}

	@Test
	void viewAccessOfAnObjectListsTheProfilesGrantingIt() {
		ViewResourceAccessDialog dialog = new ViewResourceAccessDialog(shell, conn, ProsetResourceType.Object, List.of("Account"));
		dialog.create();
		// create builds the dialog without running its event loop; grid then waits until the job
		// filling the rows has ended.
		List<ProsetAccess> rows = UsersIT.<ProsetAccess>grid(dialog.getShell()).getInput();
		// The rows are sorted because the order the grid keeps is not fixed.
		assertEquals(List.of("Standard User/Profile/Create, Read, Edit", "System Administrator/Profile/Create, Read, Edit, Delete, View All, Modify All"),
				rows.stream().map(r -> r.name + "/" + r.type + "/" + r.access).sorted().collect(Collectors.toList()));
		dialog.close();
	}

	@Test
	void prosetsShowTheirGroupsAndAssignedUsers() {
		// The widget fills its grid from a background job; grid below waits for that job before
		// reading it.
		new ProsetsWidget(shell, conn);
		List<Proset> rows = UsersIT.<Proset>grid(shell).getInput();
		// Each row prints label/type/groups/total users/active users; a profile has no groups, so
		// "null" is printed.
		assertEquals(List.of("Budget Manager/permset/Sales Bundle/1/1", "Standard User/profile/null/2/1"), rows.stream()
				.filter(p -> p.getLabel().matches("Budget Manager|Standard User"))
				.map(p -> p.getLabel() + "/" + p.getType() + "/" + p.getGroups() + "/" + p.getAssignedUsersTotal() + "/" + p.getAssignedUsersActive())
				.collect(Collectors.toList()));
		Proset profile = rows.stream().filter(p -> p.getLabel().equals("Standard User")).findFirst().get();
		// Passing true returns the inactive assigned user as well, matching the total of 2 rather
		// than the active count of 1.
		assertEquals(List.of("Ian Inactive", "Jane Sales"), offUi(() -> conn.getProsetHandler().getAssignedUsers(profile, true, M))
				.stream().map(UserRecord::getName).collect(Collectors.toList()));
	}

	@Test
	void objectAccessCopiedToAnotherPermsetIsSavedAndComparesEqual() {
		// The target permission set is created fresh, so it starts without the access that the
		// copy gives it.
		insert("PermissionSet", new SfdcRecord().setField("Name", TAG + "Copy").setField("Label", TAG + "Copy"));
		List<Proset> prosets = offUi(() -> conn.getProsetHandler().getProsets(true, M));
		Proset from = prosets.stream().filter(p -> p.getName().equals("Budget_Manager")).findFirst().get();
		Proset to = prosets.stream().filter(p -> p.getName().equals(TAG + "Copy")).findFirst().get();
		SobjectSummary budget = offUi(() -> conn.getSobjectSummary("Budget__c"));
		GlobalProsetSecurityHandler security = new GlobalProsetSecurityHandler();
		// A supplier rather than a value, so that after the save the comparison is fetched from
		// the org again instead of being read from the edited model.
		Supplier<ObjectSecurityModel> compare = () -> new ObjectSecurityModel(security.getObjectSecurityDetails(List.of(from, to), List.of(budget), M));
		ObjectSecurityModel model = offUi(compare);
		assertTrue(offUi(() -> model.isRowDiffers(budget)));
		// Row 0 is Budget__c, the only object compared.
		model.copyAccess(List.of(0), from, List.of(to));
		offUi(() -> security.saveObjectSecurityDetails(model.getUpdatedPermissions(), M));
		// Save failures are recorded on the model rather than thrown, so they are checked here.
		assertFalse(model.hasAnyErrors());
		ObjectSecurityModel saved = offUi(compare);
		assertEquals("CRUD", offUi(() -> saved.getCurrentValue(to, budget).getAccessCode()));
		assertFalse(offUi(() -> saved.isRowDiffers(budget)));
	}

	@Test
	void anObjectTheProsetsComparisonOpensWithStaysSelectedWhenItsPickerIsConfirmed() {
		List<Proset> prosets = offUi(() -> conn.getProsetHandler().getProsets(true, M)).stream()
				.filter(p -> p.getName().equals("Budget_Manager")).collect(Collectors.toList());
		// The widget is opened with Account preselected as its object.
		CompareProsetsWidget widget = new CompareProsetsWidget(shell, prosets, conn, "Account", null, false);
		List<String> ticked = new ArrayList<>();
		// The handler must be registered before the click that opens the picker; it records the
		// checked tree items, then presses OK.
		CompletableFuture<String> shown = answer("Select Objects to manage Security permissions", s -> find(s, Tree.class).forEach(
				t -> Arrays.stream(t.getItems()).filter(TreeItem::getChecked).forEach(i -> ticked.add(i.getText()))), "OK");
		click(widget, "Select Objects");
		// Waits until the picker has been handled and closed.
		shown.join();
		assertEquals(List.of("Account (Account)"), ticked);
		List<String> texts = find(widget, Text.class).stream().map(Text::getText).collect(Collectors.toList());
		assertTrue(texts.contains("Selection: Profiles/Permsets [Budget Manager (Users Org)] Objects [Account]"), texts.toString());
	}

	@Test
	void bulkAssignerSavesAssignedAndUnassignedPermsets() {
		String permset = insert("PermissionSet", new SfdcRecord().setField("Name", TAG + "Bulk").setField("Label", TAG + "Bulk"));
		// The permission sets are reloaded first, so that the one just inserted can be among the
		// columns of the assignment model.
		offUi(() -> conn.getProsetHandler().getProsets(true, M));
		List<UserRecord> users = users("jane.sales@");
		PermAssignerDataModel model = assignments(users);
		// The column is found by the new permission set's id; the user is row 0.
		int col = model.getPermSets().stream().map(Proset::getId).collect(Collectors.toList()).indexOf(permset);
		model.setAssignment(col, 0, AssignType.assigned);
		save(model);
		// A new model built from the org, so the check reads what was saved rather than the edited
		// model.
		model = assignments(users);
		assertEquals(AssignType.assigned, model.getAssign(col, 0));
		model.setAssignment(col, 0, AssignType.unassigned);
		save(model);
		assertEquals(AssignType.unassigned, assignments(users).getAssign(col, 0));
	}

	/** What the bulk assigner's permsets tab fetches for the selected users and builds its grid from. */
	private static PermAssignerDataModel assignments(List<UserRecord> users) {
		CompletableFuture<PermAssignmentInfo> info = new CompletableFuture<>();
		// The result arrives through callbacks; these complete the future normally or with the
		// failure.
		conn.getProsetHandler().getPermsetAssignments(null, users, info::complete, info::completeExceptionally);
		// Polls until either callback has run; join then returns the info or rethrows the failure.
		waitFor(info::isDone);
		return new PermAssignerDataModel(ProsetType.permset, users, info.join().getPermSets(), info.join().getAssignments());
	}

	/** What the tab's save runs once confirmed. */
	private static void save(PermAssignerDataModel model) {
		offUi(() -> conn.getProsetHandler().savePermsetAssigns(model, M));
		assertFalse(model.hasAnyErrors());
	}

	private static List<UserRecord> users(String usernames) {
		UserSearchCriteriaReq req = new UserSearchCriteriaReq();
		// Takes a comma-separated list of username fragments.
		req.userUsername = usernames;
		return offUi(() -> conn.getUsersHandler().searchUsers(req, M));
	}

	private static String code(CompareUsersModel model, int user, int object) {
		Object access = model.getValue(user, object);
		// null when the user has no access to that object, as for the first user on Budget__c
		// above.
		return access == null ? null : ((CompareUsersObjectAccess) access).getAccessCode();
	}

	private static String insert(String type, SfdcRecord rec) {
		// setNew(true) marks the record for insert; on success the record gets its Id.
		offUi(() -> conn.insertRecords(new SfdcRecordSet(conn.getSobject(type, null), List.of(rec.setNew(true))), M));
		// The record's own errors are put in the message, so a failed insert shows why.
		assertFalse(rec.isErrored(), String.valueOf(rec.getErrors()));
		return rec.getId();
	}

	/** The grid inside the given composite, once the job filling it has ended. */
	@SuppressWarnings("unchecked")
	private static <T> DatatableGrid<T> grid(Composite parent) {
		// Waits for every job, not just the one filling this grid; the first grid found is
		// returned.
		waitFor(() -> Job.getJobManager().isIdle());
		return find(parent, DatatableGrid.class).get(0);
	}
}
