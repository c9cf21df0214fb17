package com.raldefen.renrotix.internal.dataaccounts;

import static com.raldefen.renrotix.ui.HeadlessParts.closeMessages;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.DataAccountType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.export.ExportOptions;
import com.raldefen.renrotix.internal.export.ExportTarget;
import com.raldefen.renrotix.internal.export.Exporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Google data accounts against the Google stand-in (stubs/google): adding a Google account in Data
 * Accounts, authorized in the browser, and exporting query results of the org stand-in to
 * a Google Sheet.
 */
class GoogleSheetsIT {

	static Display display;
	static Connection conn;
	static final List<String> messages = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Google Sheets Org");
		GoogleStandIn.start();
		closeMessages(messages);
	}

	/**
	 * Data Accounts' New Google Account dialog; its Authorize runs the sign-in in the
	 * browser and shows the authorized user, OK gives the account that Data Accounts saves.
	 */
	@Test
	void authorizeInTheGoogleAccountDialogSignsTheUserInThroughTheBrowser() throws Exception {
		Shell shell = new Shell(display);
		GoogleAccountDialog dialog = new GoogleAccountDialog(shell, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		CompletableFuture<String> browser = GoogleStandIn.signIn("ana.lopez@example.com", "Ana Lopez");

		press(dialog.getShell(), "Authorize");

		assertTrue(browser.join().contains("Received verification code"), browser.join());
		assertEquals(List.of("Google Account [ana.lopez@example.com] is authorized successfully!"), messages);
		assertEquals(List.of("Ana Lopez", "ana.lopez@example.com"), find(dialog.getShell(), CLabel.class).stream().map(CLabel::getText).toList());
		press(dialog.getShell(), "OK");
		assertEquals(Window.OK, dialog.getReturnCode());
		// as DataAccountsWidget's New Google Account saves it
		DataAccountsService.instance.add(dialog.getDataSource());
		DataAccount saved = DataAccountsService.instance.getGoogleAccountByName("ana.lopez@example.com");
		assertEquals(List.of(DataAccountType.google, "ana.lopez@example.com", "Name: Ana Lopez"),
				List.of(saved.getType(), saved.getUsername(), saved.getDetails()));
		shell.dispose();
	}

	/**
	 * The results grid's "Export all Records in Data Grid as Gsheet" for an account: the
	 * options it gives Exporter, a new spreadsheet for the results.
	 */
	@Test
	void queryResultsExportToANewGoogleSheet() throws Exception {
		List<Record> records = OrgStandIn.offUi(() -> conn.executeSoql("SELECT Name, BillingCity FROM Account WHERE Region__c = 'AMER' ORDER BY Name",
				new NullProgressMonitor()).getRecords().stream().map(r -> new Record().set("Name", r.getValue("Name")).set("BillingCity", r.getValue("BillingCity"))).toList());
		ExportOptions options = new ExportOptions().setTitle("Account").setFields(List.of(new Field("Name"), new Field("BillingCity")))
				.setRecordsSupplier(() -> records).setTarget(ExportTarget.gsheet).setGoogleAccount(GoogleStandIn.account())
				.setIncludeHeader(true).setExcelSheetName("Account");

		String url = Exporter.instance.export(options, new NullProgressMonitor()).getGsheetUrl();

		assertTrue(url.startsWith("https://docs.google.com/spreadsheets/d/"), url);
		assertEquals("Renrotix Export - Account", GsheetUtils.getSpreadsheetInfo(GsheetUtils.getSheetsApi(
				RenrotixGauthService.instance.getCredentials(GoogleStandIn.account())), GsheetUtils.getSpreadsheetIdFromUrl(url)).getTitle());
		assertEquals(List.of(List.of("Name", "BillingCity"), List.of("Acme Corporation", "San Francisco"), List.of("Initech Partners", "Austin")),
				GoogleStandIn.values(url, "Account"));
	}
}
