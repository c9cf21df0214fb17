/*
 * Creates new package.xml files with WorkspaceManager.createNewFile and opens
 * PackageXmlEditorWidget on each in a throwaway shell. HeadlessParts is started once on the
 * temporary workspace and stopped after the class. Each test first calls ensureCanEditPackageXml,
 * which throws a LicenseLimitationException if the current edition does not allow it.
 */
package com.raldefen.renrotix.internal.packagexmleditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.HeadlessParts;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "New Package Xml" creates an empty package.xml in the workspace, as its handler does, and its
 * editor opens it as an empty package.
 */
class PackageXmlEditorWidgetTest {

	@TempDir
	static Path workspace;

	@BeforeAll
	static void setUp() throws Exception {
		// Started with the class-wide temporary workspace, before any test creates a file in it.
		HeadlessParts.start(workspace);
	}

	@AfterAll
	static void tearDown() {
		HeadlessParts.stop();
	}

	@Test
	void newPackageXmlOpensAsAnEmptyPackage() {
		LicenseLimits.instance.ensureCanEditPackageXml();
		// createNewFile returns the new file's path as a string.
		File file = new File(WorkspaceManager.INSTANCE.createNewFile("renrotix-metadata", "-package", "xml", null));
		Shell shell = new Shell(Display.getDefault());
		try {
			PackageXmlEditorWidget widget = new PackageXmlEditorWidget(shell, file);
			// A freshly opened file has no unsaved changes.
			assertFalse(widget.isDirty());
			assertTrue(widget.getPackageXml().contains("<version>65.0</version>"), widget.getPackageXml());
		} finally {
			// Disposed in finally, so the widget and shell go even when an assertion fails.
			shell.dispose();
		}
	}

	/** A report folder already listed is not added again when it is picked as a ReportFolder. */
	@Test
	void folderMemberAlreadyListedIsNotAddedTwice() {
		LicenseLimits.instance.ensureCanEditPackageXml();
		File file = new File(WorkspaceManager.INSTANCE.createNewFile("renrotix-metadata", "-package", "xml", null));
		Shell shell = new Shell(Display.getDefault());
		try {
			PackageXmlEditorWidget widget = new PackageXmlEditorWidget(shell, file);
			// The package already lists Sales as a member of the Report type.
			widget.setPackageXml("<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\"><types><members>Sales</members>"
					+ "<name>Report</name></types><version>65.0</version></Package>");
			widget.add("ReportFolder", "Sales", true);
			String xml = widget.getPackageXml();
			// The -1 limit keeps trailing empty parts, so the parts minus one is the number of
			// occurrences: one occurrence splits into 2 parts, which gives 1.
			assertEquals(1, xml.split("<members>Sales</members>", -1).length - 1, xml);
		} finally {
			shell.dispose();
		}
	}
}
