/*
 * Runs MigrationService.instance.migrate against temporary workspaces in three states: fresh,
 * holding loose files next to a connection folder, and a .realforce folder beside a new .renrotix
 * one. Each test gets its own directory. Before each test, the workspace property is set and the
 * workspace path that Utils keeps in a static field is cleared by reflection, so migrate resolves
 * this test's directory.
 */
package com.raldefen.renrotix.internal.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.update.Version;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workspace migration that preStartup runs before the workbench window opens.
 */
class MigrationServiceTest {

	/**
	 * An instance field, so every test starts from a new empty directory.
	 */
	@TempDir
	Path ws;

	@BeforeEach
	void useTempWorkspace() throws Exception {
		System.setProperty("renrotix.workspace", ws.toString());
		// Utils keeps the first workspace it resolved; another test class in this JVM may have set it
		var cached = Utils.class.getDeclaredField("workspacePath");
		cached.setAccessible(true);
		// A null target works because workspacePath is static. Clearing it makes Utils resolve the
		// workspace from the property again.
		cached.set(null, null);
	}

	@Test
	void freshWorkspaceIsLeftEmpty() throws Exception {
		MigrationService.instance.migrate();

		// only logback's log may be there, when logging started with this workspace
		Path logs = ws.resolve("rfcommon/logs");
		try (var files = Files.walk(ws)) {
			// Keeps every path that is neither an ancestor of the logs folder nor inside it. The
			// walk root ws is an ancestor (logs.startsWith(ws)), so it is dropped, and an
			// untouched workspace gives an empty list.
			assertEquals(List.of(), files.filter(f -> !logs.startsWith(f) && !f.startsWith(logs)).toList());
		}
	}

	@Test
	void strayFilesAndDirsGoToMiscWhileConnectionsStayWithTheFolderName() throws Exception {
		// A loose file and a loose folder should go to rfcommon/misc, .metadata should stay, and
		// MyOrg is a connection folder.
		Files.writeString(ws.resolve("notes.txt"), "n");
		Files.createDirectories(ws.resolve("old-exports"));
		Files.writeString(ws.resolve("old-exports/a.csv"), "a");
		Files.createDirectories(ws.resolve(".metadata"));
		Files.createDirectories(ws.resolve("MyOrg"));
		Files.writeString(ws.resolve("MyOrg/connection.json"), "{\"name\":\"myorg\"}");

		MigrationService.instance.migrate();

		Path misc = ws.resolve("rfcommon/misc");
		assertTrue(Files.exists(misc.resolve("notes.txt")));
		assertTrue(Files.exists(misc.resolve("old-exports/a.csv")));
		assertTrue(Files.notExists(ws.resolve("old-exports")));
		assertTrue(Files.isDirectory(ws.resolve(".metadata")));
		// The connection's stored name becomes its folder name "MyOrg", replacing "myorg".
		assertTrue(Files.readString(ws.resolve("MyOrg/connection.json")).contains("\"MyOrg\""));
		// Exactly three entries remain at the top: .metadata, MyOrg and rfcommon.
		assertEquals(3, new File(ws.toFile(), ".").list().length);
	}

	@Test
	void aRealforceWorkspaceBesideANewOneIsCopiedIn() throws Exception {
		// Both folders sit in the temporary directory, and the workspace property is then pointed
		// at .renrotix.
		Path renrotix = ws.resolve(".renrotix"), realforce = ws.resolve(".realforce");
		Files.createDirectories(renrotix);
		Files.createDirectories(realforce.resolve("MyOrg"));
		Files.writeString(realforce.resolve("MyOrg/connection.json"), "{\"name\":\"MyOrg\"}");
		System.setProperty("renrotix.workspace", renrotix.toString());
		// a released app; without a bundle the version is 0.0.0
		Version app = ReleaseInfo.VERSION;
		// ReleaseInfo.VERSION is a shared object changed in place. The original major is kept so
		// the finally block can restore it for later tests.
		int major = app.getMajor();
		app.setMajor(major + 5);
		try {
			MigrationService.instance.migrate();
		} finally {
			app.setMajor(major);
		}

		// The connection folder from .realforce now exists under .renrotix.
		assertTrue(Files.exists(renrotix.resolve("MyOrg/connection.json")));
	}
}
