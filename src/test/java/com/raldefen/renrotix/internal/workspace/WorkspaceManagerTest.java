/*
 * Tests of WorkspaceManager.INSTANCE saving objects as JSON and reading them back, run against a
 * temporary workspace. A fresh SavedScriptsService does each write and each read, so the results
 * come from the settings file and not from memory. The workspace property and the singleton are
 * JVM-wide, and the tests share one saved-scripts file: one test deletes it first, and another
 * overwrites it with broken JSON.
 */
package com.raldefen.renrotix.internal.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptsContent;
import com.raldefen.renrotix.ui.model.AuthType;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workspace stores a connection's config in its folder and the saved scripts in the common
 * settings, as JSON that reads back into the same objects.
 */
class WorkspaceManagerTest {

	@TempDir
	static Path workspace;

	private final WorkspaceManager manager = WorkspaceManager.INSTANCE;

	@BeforeAll
	static void useTempWorkspace() {
		// Set before any test runs, so the connection folder and the settings file resolve inside
		// the temporary directory.
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@Test
	void connectionConfigIsSavedInItsFolderAndReadBack() {
		// Fixed epoch millis, so the date read back can be compared exactly.
		Date connected = new Date(1_700_000_000_000L);
		ConnectionConfig config = new ConnectionConfig().setName("dev").setOrgType(OrgType.production)
				.setAuthType(AuthType.oauth).setLastConnectTime(connected).setVersion("58.0").setUsageLimit(75)
				.setSortOrder(3);
		// where ConnectionService keeps it: <workspace>/<connection name>/connection.json
		File file = new File(manager.getConnectionDir(new Connection(config)), "connection.json");
		// Saving twice with a changed sort order checks that the second save replaces the first;
		// the read must give 4 and leave no .tmp file.
		manager.saveObject(file, config);
		config.setSortOrder(4);
		manager.saveObject(file, config);

		ConnectionConfig read = manager.readObjectIgnoreErrors(file, ConnectionConfig.class);
		assertEquals(config.getId(), read.getId());
		assertEquals("dev", read.getName());
		assertEquals(OrgType.production, read.getOrgType());
		assertTrue(read.isOAuth());
		assertEquals(connected, read.getLastConnectTime());
		// The string version 58.0 comes back as the numeric effective version.
		assertEquals(58.0, read.getEffectiveVersion());
		assertEquals(75, read.getUsageLimit());
		assertEquals(4, read.getSortOrder());
		assertFalse(new File(file.getPath() + ".tmp").exists());
	}

	@Test
	void savedScriptIsStoredAndReadByANewService() {
		// Clears whatever an earlier test left, including the broken file, so the read below finds
		// exactly one script.
		manager.deleteObject(manager.getSavedScriptFile());
		SavedScript script = new SavedScript().setName("Open cases").setText("select Id from Case where IsClosed = false")
				.setFolder("Support").setConnections(List.of("dev"));
		new SavedScriptsService().add(script);

		List<SavedScript> read = new SavedScriptsService().getSavedScripts();
		assertEquals(1, read.size());
		SavedScript copy = read.get(0);
		// The field checks follow the equals check, so a mismatch names the field that differs.
		assertEquals(script, copy);
		assertEquals("Open cases", copy.getName());
		assertEquals(script.getText(), copy.getText());
		assertEquals(script.getType(), copy.getType());
		assertEquals("Support", copy.getFolder());
		assertEquals(List.of("dev"), copy.getConnections());
		// Compared as Instants, so only the moment counts, whatever Date subclass the read
		// returns.
		assertEquals(script.getCreatedDatetime().toInstant(), copy.getCreatedDatetime().toInstant());
	}

	@Test
	void unreadableSavedScriptsFileGivesNoScriptsInsteadOfFailing() throws Exception {
		File file = new File(manager.getSavedScriptFile());
		file.getParentFile().mkdirs();
		// A cut-off JSON array that cannot be parsed.
		Files.writeString(file.toPath(), "{\"items\": [");

		// The manager throws on the broken file, but the service below catches that and reports an
		// empty list.
		assertThrows(SystemException.class, () -> manager.readObject(file.getPath(), ScriptsContent.class));
		assertTrue(new SavedScriptsService().getSavedScripts().isEmpty());
	}
}
