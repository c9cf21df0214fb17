package com.raldefen.renrotix.internal.usersmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.bulkassigner.permsets.PermAssignerDataModel;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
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
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 48 and 123-128 against the org stand-in: users, their comparison, roles, object access,
 * profiles/permsets with their users, copying permset security, and the bulk assigner.
 */
class UsersIT {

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
		String id = insert("User", new SfdcRecord().setField("LastName", TAG).setField("Username", TAG + "@stub-org.example")
				.setField("Email", TAG + "@stub-org.example").setField("Alias", "utest").setField("TimeZoneSidKey", "GMT")
				.setField("ProfileId", call(() -> conn.executeSoqlAllRows("select Id from Profile where Name = 'Standard User'", M)).getRecords().get(0).getId())
				.setField("LocaleSidKey", "en_US").setField("LanguageLocaleKey", "en_US").setField("EmailEncodingKey", "UTF-8"));
		UserService service = conn.getUsersHandler();
		UserSearchCriteriaReq req = new UserSearchCriteriaReq();
		req.userName = "Nobody, " + TAG;
		req.userProfile = "Standard";
		assertEquals(List.of(id), call(() -> service.searchUsers(req, M)).stream().map(UserRecord::getId).collect(Collectors.toList()));
		assertFalse(call(() -> service.setActive(false, List.of(id), M)).get(0).isErrored());
		assertFalse(call(() -> service.searchUsers(req, M)).get(0).getActive());
		call(() -> service.setActive(true, List.of(id), M));
		assertTrue(call(() -> service.searchUsers(req, M)).get(0).getActive());
		assertFalse(call(() -> conn.resetPassword(id, true)).getPassword().isBlank());
	}

	@Test
	void comparedUsersShowTheObjectAccessOfTheirProfilesAndPermsets() {
		List<UserRecord> users = users("admin@, jane.sales@");
		CompareUsersModel model = call(() -> new CompareUsersHandler().getEntityModel(users, null, CompareUsersEntityType.Objects, M));
		List<String> objects = model.getEntities().stream().map(e -> e.getKey()).collect(Collectors.toList());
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
		assertEquals(List.of("CEO", "Sales Manager"), call(() -> service.getRoles(true, M)).stream()
				.map(UserRoleRecord::getName).collect(Collectors.toList()));
		UserRoleRecord ceo = service.getRolesTree().get(0);
		assertEquals(List.of("CEO", "Sales Manager", "CEO"), List.of(ceo.getName(), ceo.getChildren().get(0).getName(),
				service.getRole(ceo.getChildren().get(0).getParentRoleId()).getName()));
		assertEquals(1, ceo.getCumulativeChildrenCount());
	}

	@Test
	void viewAccessOfAnObjectListsTheProfilesGrantingIt() {
		ViewResourceAccessDialog dialog = new ViewResourceAccessDialog(shell, conn, ProsetResourceType.Object, List.of("Account"));
		dialog.create();
		List<ProsetAccess> rows = UsersIT.<ProsetAccess>grid(dialog.getShell()).getInput();
		assertEquals(List.of("Standard User/Profile/Create, Read, Edit", "System Administrator/Profile/Create, Read, Edit, Delete, View All, Modify All"),
				rows.stream().map(r -> r.name + "/" + r.type + "/" + r.access).sorted().collect(Collectors.toList()));
		dialog.close();
	}

	@Test
	void prosetsShowTheirGroupsAndAssignedUsers() {
		new ProsetsWidget(shell, conn);
		List<Proset> rows = UsersIT.<Proset>grid(shell).getInput();
		assertEquals(List.of("Budget Manager/permset/Sales Bundle/1/1", "Standard User/profile/null/2/1"), rows.stream()
				.filter(p -> p.getLabel().matches("Budget Manager|Standard User"))
				.map(p -> p.getLabel() + "/" + p.getType() + "/" + p.getGroups() + "/" + p.getAssignedUsersTotal() + "/" + p.getAssignedUsersActive())
				.collect(Collectors.toList()));
		Proset profile = rows.stream().filter(p -> p.getLabel().equals("Standard User")).findFirst().get();
		assertEquals(List.of("Ian Inactive", "Jane Sales"), call(() -> conn.getProsetHandler().getAssignedUsers(profile, true, M))
				.stream().map(UserRecord::getName).collect(Collectors.toList()));
	}

	@Test
	void objectAccessCopiedToAnotherPermsetIsSavedAndComparesEqual() {
		insert("PermissionSet", new SfdcRecord().setField("Name", TAG + "Copy").setField("Label", TAG + "Copy"));
		List<Proset> prosets = call(() -> conn.getProsetHandler().getProsets(true, M));
		Proset from = prosets.stream().filter(p -> p.getName().equals("Budget_Manager")).findFirst().get();
		Proset to = prosets.stream().filter(p -> p.getName().equals(TAG + "Copy")).findFirst().get();
		SobjectSummary budget = call(() -> conn.getSobjectSummary("Budget__c"));
		GlobalProsetSecurityHandler security = new GlobalProsetSecurityHandler();
		Supplier<ObjectSecurityModel> compare = () -> new ObjectSecurityModel(security.getObjectSecurityDetails(List.of(from, to), List.of(budget), M));
		ObjectSecurityModel model = call(compare);
		assertTrue(call(() -> model.isRowDiffers(budget)));
		model.copyAccess(List.of(0), from, List.of(to));
		run(() -> security.saveObjectSecurityDetails(model.getUpdatedPermissions(), M));
		assertFalse(model.hasAnyErrors());
		ObjectSecurityModel saved = call(compare);
		assertEquals("CRUD", call(() -> saved.getCurrentValue(to, budget).getAccessCode()));
		assertFalse(call(() -> saved.isRowDiffers(budget)));
	}

	@Test
	void bulkAssignerSavesAssignedAndUnassignedPermsets() {
		String permset = insert("PermissionSet", new SfdcRecord().setField("Name", TAG + "Bulk").setField("Label", TAG + "Bulk"));
		call(() -> conn.getProsetHandler().getProsets(true, M));
		List<UserRecord> users = users("jane.sales@");
		PermAssignerDataModel model = assignments(users);
		int col = model.getPermSets().stream().map(Proset::getId).collect(Collectors.toList()).indexOf(permset);
		model.setAssignment(col, 0, AssignType.assigned);
		save(model);
		model = assignments(users);
		assertEquals(AssignType.assigned, model.getAssign(col, 0));
		model.setAssignment(col, 0, AssignType.unassigned);
		save(model);
		assertEquals(AssignType.unassigned, assignments(users).getAssign(col, 0));
	}

	/** What the bulk assigner's permsets tab fetches for the selected users and builds its grid from. */
	private static PermAssignerDataModel assignments(List<UserRecord> users) {
		CompletableFuture<PermAssignmentInfo> info = new CompletableFuture<>();
		conn.getProsetHandler().getPermsetAssignments(null, users, info::complete, info::completeExceptionally);
		waitFor(info::isDone);
		return new PermAssignerDataModel(ProsetType.permset, users, info.join().getPermSets(), info.join().getAssignments());
	}

	/** What the tab's save runs once confirmed. */
	private static void save(PermAssignerDataModel model) {
		run(() -> conn.getProsetHandler().savePermsetAssigns(model, M));
		assertFalse(model.hasAnyErrors());
	}

	private static List<UserRecord> users(String usernames) {
		UserSearchCriteriaReq req = new UserSearchCriteriaReq();
		req.userUsername = usernames;
		return call(() -> conn.getUsersHandler().searchUsers(req, M));
	}

	private static String code(CompareUsersModel model, int user, int object) {
		Object access = model.getValue(user, object);
		return access == null ? null : ((CompareUsersObjectAccess) access).getAccessCode();
	}

	private static String insert(String type, SfdcRecord rec) {
		run(() -> conn.insertRecords(new SfdcRecordSet(conn.getSobject(type, null), List.of(rec.setNew(true))), M));
		assertFalse(rec.isErrored(), String.valueOf(rec.getErrors()));
		return rec.getId();
	}

	/** The grid inside the given composite, once the job filling it has ended. */
	@SuppressWarnings("unchecked")
	private static <T> DatatableGrid<T> grid(Composite parent) {
		waitFor(() -> Job.getJobManager().isIdle());
		List<Control> controls = new ArrayList<>(List.of(parent));
		for (int i = 0; i < controls.size(); i++) {
			if (controls.get(i) instanceof DatatableGrid) {
				return (DatatableGrid<T>) controls.get(i);
			} else if (controls.get(i) instanceof Composite) {
				controls.addAll(List.of(((Composite) controls.get(i)).getChildren()));
			}
		}
		throw new AssertionError("no grid");
	}

	/** Runs an org call off the UI thread, as the program's jobs do, pumping the display meanwhile. */
	private static <T> T call(Supplier<T> task) {
		CompletableFuture<T> future = CompletableFuture.supplyAsync(task);
		waitFor(future::isDone);
		return future.join();
	}

	private static void run(Runnable task) {
		call(() -> {
			task.run();
			return null;
		});
	}

	private static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}
}
