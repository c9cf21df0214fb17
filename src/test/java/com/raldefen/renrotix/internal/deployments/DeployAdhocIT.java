package com.raldefen.renrotix.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.TestLevel;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Against the org stand-in: what the Deploy (Adhoc) dialog's Deploy button and the Retrieve
 * (Adhoc) dialog's Retrieve button run, with the dialogs' default options.
 */
class DeployAdhocIT {

	@TempDir
	static Path dir;
	/**
	 * Set once in connect and shared by both tests.
	 */
	static Connection conn;

	@BeforeAll
	static void connect() throws Exception {
		conn = OrgStandIn.connect("Deploy Org");
	}

	@Test
	void deploysAClassAndRetrievesItBack() throws Exception {
		// The first eight characters of a random UUID make the class name unique for each run.
		String name = "H4Deploy" + UUID.randomUUID().toString().substring(0, 8);
		String body = "public class " + name + " {\n    public static Integer two() { return 2; }\n}";
		File src = source("src", body, name);

		DeployResult result = conn.getMetadataHandler().deploy(src, dialogOptions(), new NullProgressMonitor());
		// The error details become the failure message, so a failed deploy shows why.
		assertTrue(result.isSuccess() && result.isDone(), result.getErrorDetails());
		assertTrue(listed(name));

		File out = dir.resolve("retrieved").toFile();
		// Retrieves by the same package.xml into its own folder, and the class file must match the
		// deployed body exactly.
		conn.getMetadataHandler().retrieve(new File(src, "package.xml").getPath(), Dtils.fromCsv(""), out, null,
				new NullProgressMonitor());
		assertEquals(body, Files.readString(out.toPath().resolve("classes/" + name + ".cls")));
	}

	@Test
	void zipWithABrokenClassIsRolledBack() throws Exception {
		// substring(6) drops "H4Good", so bad ends with the same eight random characters as good.
		String good = "H4Good" + UUID.randomUUID().toString().substring(0, 8), bad = "H4Bad" + good.substring(6);
		// source writes the good body into both class files, and the bad file is then overwritten.
		File src = source("zipped", "public class " + good + " { }", good, bad);
		Files.writeString(src.toPath().resolve("classes/" + bad + ".cls"), "public class " + bad + " {\n  void x() {\n}");
		File zip = dir.resolve("deploy.zip").toFile();
		// Packs the folder's contents, so package.xml and classes/ sit at the top of the zip.
		ZipUtil.pack(src, zip);

		DeployResult result = conn.getMetadataHandler().deploy(zip, dialogOptions(), new NullProgressMonitor());
		assertFalse(result.isSuccess());
		assertTrue(result.getErrorDetails().contains("classes/" + bad + ".cls (line 3)"), result.getErrorDetails());
		assertFalse(listed(good), "rollback on error keeps the good class out");
	}

	/** As DeployAdhocDialog.getDeployOptions reads its controls when they are left as they open. */
	private static DeployOptions dialogOptions() {
		// Rollback on error, a single package, no test run and an empty list of tests to run.
		return new DeployOptions().setRollbackOnError(true).setSinglePackage(true).setTestLevel(TestLevel.NoTestRun)
				.setRunTests(Dtils.fromCsv(""));
	}

	/** A folder with package.xml and a -meta.xml per class; the first class gets the body. */
	private static File source(String folder, String body, String... classes) throws Exception {
		// createDirectories returns the classes folder, and getParent gives back the source folder
		// itself.
		Path src = Files.createDirectories(dir.resolve(folder + "/classes")).getParent();
		// members collects one members element per class, and all of them go into the single types
		// element.
		String ns = "xmlns=\"http://soap.sforce.com/2006/04/metadata\"", members = "";
		for (String cls : classes) {
			members += "<members>" + cls + "</members>";
			Files.writeString(src.resolve("classes/" + cls + ".cls"), body);
			Files.writeString(src.resolve("classes/" + cls + ".cls-meta.xml"), "<ApexClass " + ns + "><apiVersion>59.0</apiVersion></ApexClass>");
		}
		Files.writeString(src.resolve("package.xml"), "<Package " + ns + "><types>" + members + "<name>ApexClass</name></types><version>59.0</version></Package>");
		return src.toFile();
	}

	private static boolean listed(String name) {
		// Lists every ApexClass on the org and matches the exact full name.
		return conn.getMetadataList(List.of(new MetadataListReq(MetadataType.ApexClass)), true).getComponents().stream()
				.anyMatch(c -> c.getFullName().equals(name));
	}
}
