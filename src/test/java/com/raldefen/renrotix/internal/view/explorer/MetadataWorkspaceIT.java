/*
 * Integration tests that drive a connection's MetadataWorkspaceHandler and MetadataHandler against
 * the org that OrgStandIn.connect returns, opened once for the whole class. Every test shares that
 * connection, so its metadata cache and its held component list carry over from one test to the
 * next. Two helpers serve the tests: deploy writes a one-class source tree with its package.xml
 * and deploys it, and find picks one component out of a list result. The refresh test deploys a
 * class under a random name, so no earlier run has cached that file.
 */
package com.raldefen.renrotix.internal.view.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the org stand-in: the supported types and the component lists the
 * Explorer metadata nodes and View Metadata show, and missing files fetched into the connection's
 * local metadata cache (retrieve for classes, read for labels, a folder expanded to its components),
 * and a file opened again read anew once the refreshed list shows the org changed it.
 */
class MetadataWorkspaceIT {

	/**
	 * Used as the xmlns of both the class meta file and the package.xml that deploy writes.
	 */
	private static final String NS = "http://soap.sforce.com/2006/04/metadata";
	/**
	 * Static, so the static deploy helper can write into it; one folder serves all tests, and each
	 * deploy overwrites the same paths.
	 */
	@TempDir
	static Path dir;
	static Connection conn;

	@BeforeAll
	static void connect() throws Exception {
		conn = OrgStandIn.connect("Metadata Org");
	}

	@Test
	void listsComponentsOfSupportedTypes() {
		MetadataWorkspaceHandler ws = conn.getMetadataWorkspaceHandler();
		assertTrue(ws.getDescribeMetadata().getTypes().containsAll(List.of(MetadataType.ApexClass, MetadataType.CustomLabel,
				MetadataType.ReportFolder)), "child and folder types count as supported");

		// Both types go in one call, and their components come back in one mixed list, which is
		// why find filters on type as well as name.
		List<MetadataResource> comps = conn.getMetadataList(List.of(new MetadataListReq(MetadataType.ApexClass),
				new MetadataListReq(MetadataType.CustomLabel)), true).getComponents();
		MetadataResource cls = find(comps, MetadataType.ApexClass, "AccountService");
		// 01p is the Salesforce key prefix of Apex class ids; the id is the failure message, so a
		// wrong prefix shows what came back.
		assertTrue(cls.getId().startsWith("01p") && cls.getLastModifiedDate() != null, cls.getId());
		assertEquals("classes/AccountService.cls", cls.getFileName());
		// Every custom label maps to the one shared labels file, not to a file of its own.
		assertEquals("labels/CustomLabels.labels", find(comps, MetadataType.CustomLabel, "Greeting").getFileName());
	}

	@Test
	void fetchesMissingFilesIntoTheMetadataCache() throws Exception {
		MetadataWorkspaceHandler ws = conn.getMetadataWorkspaceHandler();
		var monitor = new NullProgressMonitor();
		// A class file comes with its -meta.xml; sorting keeps the check independent of the order
		// getFiles returns.
		assertEquals(List.of("classes/AccountService.cls", "classes/AccountService.cls-meta.xml"),
				ws.fetchMissingMetadataFiles(List.of("classes/AccountService.cls"), monitor).getFiles().stream().sorted().toList());
		Path cache = Path.of(ws.getMetadataDir());
		assertTrue(Files.readString(cache.resolve("classes/AccountService.cls")).contains("public with sharing class AccountService"));

		assertEquals(List.of("labels/CustomLabels.labels"),
				ws.fetchMissingMetadataFiles(List.of("labels/CustomLabels.labels"), monitor).getFiles());
		assertTrue(Files.readString(cache.resolve("labels/CustomLabels.labels")).contains("<fullName>Greeting</fullName>"));

		// Asking for the folder expands it to its components, but AccountService.cls, already
		// fetched above, is left out because only missing files are returned.
		List<String> rest = ws.fetchMissingMetadataFiles(List.of("classes"), monitor).getFiles();
		assertTrue(rest.contains("classes/AccountServiceTest.cls") && !rest.contains("classes/AccountService.cls"), rest.toString());
		// The file is cached now, so nothing is missing and the result is empty.
		assertTrue(ws.fetchMissingMetadataFiles(List.of("classes/AccountService.cls"), monitor).getFiles().isEmpty());
	}

	@Test
	void openReadsAFileAgainOnceTheRefreshedListShowsItChanged() throws Exception {
		MetadataWorkspaceHandler ws = conn.getMetadataWorkspaceHandler();
		var monitor = new NullProgressMonitor();
		// An 8-character UUID slice gives a name such as H4Stale plus eight hex digits, unique per
		// run.
		String name = "H4Stale" + UUID.randomUUID().toString().substring(0, 8), file = "classes/" + name + ".cls";
		deploy(name, "public class " + name + " { }");
		ws.refreshMetadataList(List.of(new MetadataListReq(MetadataType.ApexClass)), monitor);
		// Refreshing the list first makes this read cache the first body.
		ws.readMetadataFiles(List.of(file), false, monitor);

		deploy(name, "public class " + name + " { Integer v2; }");
		// The held list predates the redeploy, so this read keeps the cached copy without the v2
		// field.
		ws.readMetadataFiles(List.of(file), false, monitor);
		assertFalse(Files.readString(Path.of(ws.getWorkspaceFile(file))).contains("v2"), "cached list: unchanged");
		// Only after the list is refreshed does the changed class count as stale, and the next
		// read fetches the new body.
		ws.refreshMetadataList(List.of(new MetadataListReq(MetadataType.ApexClass)), monitor);
		ws.readMetadataFiles(List.of(file), false, monitor);
		assertTrue(Files.readString(Path.of(ws.getWorkspaceFile(file))).contains("v2"));
	}

	private static void deploy(String cls, String body) throws Exception {
		// createDirectories returns deploy/classes; its parent is the package root, where
		// package.xml goes.
		Path src = Files.createDirectories(dir.resolve("deploy/classes")).getParent();
		Files.writeString(src.resolve("classes/" + cls + ".cls"), body);
		Files.writeString(src.resolve("classes/" + cls + ".cls-meta.xml"), "<ApexClass xmlns=\"" + NS + "\"><apiVersion>59.0</apiVersion></ApexClass>");
		Files.writeString(src.resolve("package.xml"), "<Package xmlns=\"" + NS + "\"><types><members>" + cls
				+ "</members><name>ApexClass</name></types><version>59.0</version></Package>");
		// Failing here on an unsuccessful deploy keeps a broken deploy from surfacing later as a
		// stale-file failure.
		assertTrue(conn.getMetadataHandler().deploy(src.toFile(), null, new NullProgressMonitor()).isSuccess());
	}

	private static MetadataResource find(List<MetadataResource> comps, MetadataType type, String fullName) {
		// The error lists every component, so a missing name can be checked against what the org
		// returned.
		return comps.stream().filter(c -> c.getType() == type && c.getFullName().equals(fullName)).findFirst()
				.orElseThrow(() -> new AssertionError(type + " " + fullName + " not in " + comps));
	}
}
