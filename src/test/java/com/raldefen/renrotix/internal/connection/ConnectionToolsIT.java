package com.raldefen.renrotix.internal.connection;

import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.internal.connection.OrgStandIn.offUi;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.connection.model.OrgLimitEntry;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.editor.conneditor.ConnectionOverviewWidget;
import com.raldefen.renrotix.internal.favorite.FavoriteService;
import com.raldefen.renrotix.internal.favorite.model.ConnectionFavorite;
import com.raldefen.renrotix.internal.manageconnections.ManageConnectionsWidget;
import com.raldefen.renrotix.internal.reports.orglimits.OrgLimitsWidget;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.view.favorites.FavoritesWidget;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.HeadlessParts;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connection-level tools against the org stand-in, through
 * the dialogs', widgets' and services' own logic; blocking message dialogs are answered as a user would.
 */
public class ConnectionToolsIT {

	static Connection conn;
	static Shell shell;

	@BeforeAll
	static void connect() throws Exception {
		// logged in before the UI thread exists, as the program's login job runs off it
		conn = OrgStandIn.connect("Tools Org");
		// the application as the platform creates it (connection pickers list connections only then)
		new Application();
		shell = new Shell(Display.getDefault());
	}

	@AfterAll
	static void stop() {
		shell.dispose();
	}

	/**
	 * Editing a connection from the explorer, the dialog's Test/Authorize refuses a wrong password
	 * and passes the right one; its OK stores the options. (Adding needs the workbench: the name check asks ProjectService.)
	 */
	@Test
	void connectionDialogTestsTheLoginThenSavesTheOptions() throws Exception {
		Connection edited = ConnectionService.INSTANCE.addConnection(new ConnectionConfig().setName("Edited Org")
				.setUsername(OrgStandIn.ADMIN).setOrgType(OrgType.production));
		List<String> seen = new ArrayList<>();
		Display.getDefault().asyncExec(() -> {
			ConnectionEditorDialog dialog = (ConnectionEditorDialog) Arrays.stream(Display.getDefault().getShells()).map(Shell::getData)
					.filter(ConnectionEditorDialog.class::isInstance).findFirst().orElseThrow();
			List<Text> texts = find(dialog.getShell(), Text.class);
			texts.get(2).setText("wrong");
			dialog.testConnection();
			seen.add(dialog.getErrorMessage());
			texts.get(2).setText(OrgStandIn.ADMIN_PASSWORD);
			CompletableFuture<String> info = answer("Info", s -> { }, "Close");
			dialog.testConnection();
			seen.add(info.join());
			texts.get(3).setText("900");
			seen.add(String.valueOf(dialog.okPressedInternal()));
			dialog.close();
		});
		CompletableFuture<String> error = answer("Unexpected Error", s -> { }, "Close");
		IAction edit = item(explorerMenu(edited), "Edit");
		edit.run();
		assertFalse(error.isDone(), () -> "the explorer's Edit ended in " + error.join());
		error.cancel(false);
		assertTrue(seen.get(0).startsWith("Could not login to Salesforce using the given username/password"), seen.get(0));
		assertTrue(seen.get(1).contains("Connection testing successful"), seen.get(1));
		assertEquals("true", seen.get(2));
		assertEquals(900, edited.getConnConfig().getUsageLimit());
		assertEquals(OrgStandIn.ADMIN_PASSWORD, ConnectionService.INSTANCE.getPassword(edited.getConnConfig()));
		OrgStandIn.login(edited);
	}

	/** The manage-connections grid lists the connections with what their org told at login; its Edit goes through the dialog's OK. */
	@Test
	void manageConnectionsListsOrgFactsAndEditsThroughTheDialog() {
		Connection listed = login("Listed Org", OrgStandIn.ADMIN, OrgStandIn.ADMIN_PASSWORD);
		ManageConnectionsWidget widget = new ManageConnectionsWidget(shell);
		DatatableGrid<Connection> grid = find(widget, DatatableGrid.class).get(0);
		assertTrue(grid.getInput().contains(listed));
		assertEquals(conn.getSfdcSession().getOrgId(), listed.getConnConfig().getOrgId());
		assertEquals(conn.getSfdcSession().getServerUrl(), listed.getConnConfig().getInstanceUrl());
		grid.setSelection(grid.getInput().indexOf(listed));
		assertEquals(listed, grid.getSelection());
		CompletableFuture<String> edit = answer("Edit Connection 'Listed Org'", s -> find(s, Text.class).get(4).setText("3"), "OK");
		click(widget, "Edit");
		assertTrue(edit.join().contains(OrgStandIn.ADMIN));
		assertEquals(3, listed.getConnConfig().getSortOrder());
		widget.dispose();
	}

	/** The connection editor's Overview shows the session, its Org Limits tab the org's limits, most used first. */
	@Test
	void connectionEditorShowsTheSessionAndTheOrgLimits() {
		ConnectionOverviewWidget overview = new ConnectionOverviewWidget(shell, conn);
		overview.init();
		assertTrue(find(overview, Text.class).stream().anyMatch(t -> conn.getSfdcSession().getSessionId().equals(t.getText())));
		OrgLimitsWidget limits = new OrgLimitsWidget(shell, List.of(conn), true);
		limits.init();
		DatatableGrid<OrgLimitEntry> grid = find(limits, DatatableGrid.class).get(0);
		waitFor(() -> grid.getInput() != null && !grid.getInput().isEmpty());
		OrgLimitEntry api = grid.getInput().stream().filter(e -> e.getName().equals("Daily Api Requests")).findFirst().orElseThrow();
		assertEquals(15000, api.getMax());
		assertTrue(api.getUsed() > 0 && api.getUsed() + api.getRemaining() == 15000, api.toString());
		assertEquals(api.getUsedPercentage(), grid.getInput().get(0).getUsedPercentage());
		overview.dispose();
		limits.dispose();
	}

	/** Open In another connection fetches the object's details there (opening the editor then needs the workbench). */
	@Test
	void openInAnotherConnectionFetchesTheObjectThere() {
		Connection other = login("Other Org", OrgStandIn.ADMIN, OrgStandIn.ADMIN_PASSWORD);
		// the explorer has listed both connections' objects
		offUi(() -> other.getSobjects(false));
		SobjectSummary budget = offUi(() -> conn.getSobjectSummary("Budget__c"));
		RfeMenuManager menu = new RfeMenuManager(new MenuManager());
		MenuProvider.addObjectMenuItems(menu, budget, List.of(budget), false);
		CompletableFuture<String> editor = answer("Unexpected Error", s -> { }, "Close");
		IAction open = item(item(menu.getMenuManager(), "Open In"), "Other Org");
		open.run();
		// the object's details are fetched in a job, then opening its editor on the UI thread needs the workbench
		SWTException noWorkbench = assertThrows(SWTException.class, () -> waitFor(editor::isDone));
		assertTrue(noWorkbench.getMessage().contains("Workbench has not been created"), noWorkbench.toString());
		waitFor(editor::isDone);
		assertEquals("Amount", other.getSobjectInProgress("Budget__c").getField("Amount__c").getLabel());
	}

	/** A favorite object shows in the Favorites view, and its accurate record count comes from the org. */
	@Test
	void favoriteObjectShowsAndRefreshesItsRecordCount() {
		// the explorer has listed the connected connections' objects
		ConnectionService.INSTANCE.getConnectedConnections().forEach(c -> offUi(() -> c.getSobjects(false)));
		FavoriteService.instance.setFavoriteObject("Budget__c");
		FavoritesWidget widget = new FavoritesWidget(shell);
		Datatable<ConnectionFavorite> table = find(widget, Datatable.class).get(0);
		waitFor(() -> table.getAllRecords().stream().anyMatch(f -> f.getName().equals("Budget__c") && f.getConnId().equals(conn.getId())));
		long count = offUi(() -> conn.getObjectRecordsCount("Budget__c", new NullProgressMonitor()));
		FavoriteService.instance.refreshRecordCounts(conn.getId(), true);
		assertEquals(count, conn.getCachedRecordCount("Budget__c"));
		widget.dispose();
	}

	/** The copied login URL opens the org for the session, and the copied session id and instance URL answer its REST API. */
	@Test
	void copiedConnectionFactsReachTheOrg() throws Exception {
		ActionsManager.instance.copyLoginUrl(conn);
		var front = http(clipboard(), null);
		assertEquals(302, front.statusCode());
		assertTrue(front.headers().firstValue("Set-Cookie").orElse("").contains(conn.getSfdcSession().getSessionId()));
		ActionsManager.instance.copySessionId(conn);
		String sid = clipboard();
		ActionsManager.instance.copyInstanceUrl(conn);
		var me = http(clipboard() + "/services/data/v60.0/query?q=select+Username+from+User+where+Id+%3D+'"
				+ conn.getSfdcSession().getUserId() + "'", sid);
		assertTrue(me.body().contains(OrgStandIn.ADMIN), me.body());
	}

	/**
	 * Check Metadata Api Access (run on the UI thread, as the explorer's menu runs it) tells an
	 * admin from a standard user. (The cache clearing actions disconnect first, which needs the workbench.)
	 */
	@Test
	void checkMetadataApiAccessTellsAnAdminFromAStandardUser() {
		CompletableFuture<String> shown = answer("Metadata Api Access", s -> { }, "Close");
		ConnectionService.INSTANCE.checkMetadataApiAccess(conn, new NullProgressMonitor());
		assertTrue(shown.join().contains("has access to the Metadata Api"), shown.join());
		Connection jane = login("Jane Org", "jane.sales@stub-org.example", "Sales2024!");
		shown = answer("Metadata Api Access", s -> { }, "Close");
		ConnectionService.INSTANCE.checkMetadataApiAccess(jane, new NullProgressMonitor());
		assertTrue(shown.join().contains("has no access to the Metadata Api"), shown.join());
	}

	/**
	 * A connection added off the UI thread is told to the connection pickers, which answer on the UI
	 * thread; meanwhile the connections stay readable (before, the UI thread reading them waited for ever).
	 */
	@Test
	void connectionsStayReadableWhileThePickersHearOfAnAddedOne() {
		ComboConns picker = new ComboConns(shell, false);
		CompletableFuture<Connection> added = CompletableFuture.supplyAsync(() -> ConnectionService.INSTANCE.addConnection(
				new ConnectionConfig().setName("Added Org").setUsername(OrgStandIn.ADMIN).setOrgType(OrgType.production)));
		// the UI thread serves the picker only after this read, done in time off it so that a wait can't hang the test
		Connection read = CompletableFuture.supplyAsync(() -> {
			while (ConnectionService.INSTANCE.getConnectionByName("Added Org") == null) {
				Thread.onSpinWait();
			}
			return ConnectionService.INSTANCE.getConnectionByName("Added Org");
		}).completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
		if (read == null) {
			picker.dispose(); // its waiting refresh then ends at once and lets the add end
		}
		waitFor(added::isDone);
		assertEquals(added.join(), read, "the connections could not be read while the pickers heard of the added one");
		assertTrue(List.of(find(picker, Combo.class).get(0).getItems()).contains("Added Org"));
		picker.dispose();
	}

	/** A picker goes when the dialog or view holding it closes: its connection events end and nothing keeps it. */
	@Test
	void pickerClosedWithItsParentIsLetGo() throws Exception {
		Composite parent = new Composite(shell, SWT.NONE);
		WeakReference<ComboConns> picker = new WeakReference<>(new ComboConns(parent, false));
		parent.dispose();
		for (int i = 0; i < 100 && picker.get() != null; i++) {
			while (shell.getDisplay().readAndDispatch()) {
				// the events still queued for the disposed widgets hold them till delivered
			}
			System.gc();
			Thread.sleep(10);
		}
		assertNull(picker.get());
	}

	// ---------------------------------------------------------------- helpers

	/** Answers the next dialog showing that title by its button, after fill; gives the texts it showed. */
	public static CompletableFuture<String> answer(String title, Consumer<Shell> fill, String button) {
		CompletableFuture<String> shown = new CompletableFuture<>();
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			if (shown.isDone()) {
				return; // answered, timed out or no longer awaited
			}
			for (Shell s : Display.getDefault().getShells()) {
				String texts = s.getText() + "\n" + find(s, Control.class).stream().map(c -> c instanceof Label l ? l.getText()
						: c instanceof StyledText t ? t.getText() : c instanceof Text t ? t.getText() : "").collect(Collectors.joining("\n")) + "\n";
				if (s.isVisible() && texts.contains("\n" + title + "\n")) {
					shown.complete(texts);
					fill.accept(s);
					find(s, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(button)).findFirst()
							.ifPresent(b -> b.notifyListeners(SWT.Selection, null));
					return;
				}
			}
			Display.getDefault().timerExec(100, poll[0]);
		};
		Display.getDefault().timerExec(100, poll[0]);
		return shown.orTimeout(60, TimeUnit.SECONDS);
	}

	static Connection login(String name, String user, String password) {
		Connection c = ConnectionService.INSTANCE.addConnection(new ConnectionConfig().setName(name).setUsername(user)
				.setOrgType(OrgType.production));
		ConnectionService.INSTANCE.setPassword(c, password);
		return offUi(() -> {
			OrgStandIn.login(c);
			return c;
		});
	}

	/** The explorer's context menu on the connection, in an explorer view created as the workbench creates it. */
	static IMenuManager explorerMenu(Connection c) throws Exception {
		if (ExplorerView.getDefault() == null) {
			HeadlessParts.workbenchPreferences();
			ExplorerView view = new ExplorerView();
			view.init(HeadlessParts.stub(IViewSite.class, Map.of("getShell", shell)));
			view.createPartControl(shell);
		}
		RfeMenuManager menu = new RfeMenuManager(new MenuManager());
		MenuProvider.addMenuItems(null, menu, c, List.of(c));
		return menu.getMenuManager();
	}

	/** The menu item (action or sub menu) of that label. */
	@SuppressWarnings("unchecked")
	public static <T> T item(IMenuManager menu, String label) {
		return (T) Arrays.stream(menu.getItems()).map(i -> i instanceof ActionContributionItem a && label.equals(a.getAction().getText())
				? a.getAction() : i instanceof MenuManager m && label.equals(m.getMenuText()) ? m : null).filter(Objects::nonNull).findFirst().orElseThrow();
	}

	public static void click(Composite widget, String item) {
		find(widget, ToolBar.class).stream().flatMap(tb -> Arrays.stream(tb.getItems())).filter(i -> item.equals(i.getText()))
				.findFirst().orElseThrow().notifyListeners(SWT.Selection, null);
	}

	static String clipboard() {
		return (String) new Clipboard(Display.getDefault()).getContents(TextTransfer.getInstance());
	}

	public static HttpResponse<String> http(String url, String session) throws Exception {
		var req = HttpRequest.newBuilder(URI.create(url));
		if (session != null) {
			req.header("Authorization", "Bearer " + session);
		}
		return HttpClient.newHttpClient().send(req.build(), BodyHandlers.ofString());
	}
}
