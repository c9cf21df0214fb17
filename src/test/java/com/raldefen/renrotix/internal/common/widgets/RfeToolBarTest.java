/*
 * Checks that the toolbar's previous and next items report page numbers through the pagination
 * callback, within the maximum set by `setMaxPages`. Each test's shell is disposed afterwards.
 */
package com.raldefen.renrotix.internal.common.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolbar's pagination buttons step through the pages it was told about.
 */
class RfeToolBarTest {

	@TempDir
	static Path workspace;

	private Shell shell;

	@BeforeAll
	static void useTempWorkspace() {
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@AfterEach
	void close() {
		// The shell stays null if a test fails before creating it.
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	void nextAndPreviousStepThroughThePagesAndStopAtTheLast() {
		shell = new Shell(Display.getDefault());
		RfeToolBar tb = new RfeToolBar(shell);
		List<Integer> pages = new ArrayList<>();
		tb.addPagination(pages::add);
		tb.setMaxPages(2);
		// Items 0 and 2 are taken as previous and next, the positions `addPagination` leaves them
		// at.
		ToolItem previous = tb.getItem(0), next = tb.getItem(2);

		// With two pages, the first next reports 2, the second is at the last page and reports
		// nothing, and previous reports 1, giving [2, 1].
		next.notifyListeners(SWT.Selection, null);
		next.notifyListeners(SWT.Selection, null);
		previous.notifyListeners(SWT.Selection, null);
		assertEquals(List.of(2, 1), pages);
	}
}
