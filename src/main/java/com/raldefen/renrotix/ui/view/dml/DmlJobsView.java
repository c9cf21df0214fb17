/*
 * Workbench view that hosts a DmlJobsWidget and reports itself to the logger's page tracking when
 * focused. It implements ISaveablePart2 with no-op saving: it is never dirty, never needs saving
 * on close and answers DEFAULT to the close prompt. A static counter hands out secondary ids, and
 * an editor id set through the fluent setter decides whether the view may be reused for a resolved
 * id.
 */
package com.raldefen.renrotix.ui.view.dml;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.dmljobs.DmlJobsWidget;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart2;

public class DmlJobsView extends RfeViewPart implements ISaveablePart2 {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.dml.DmlJobsView";

	/**
	 * Static and atomic, so ids are unique across all instances and threads; the first id returned
	 * is "1".
	 */
	private static AtomicInteger secondaryId = new AtomicInteger();
	
	private DmlJobsWidget dmlDatagrid;
	private String editorId;
	private IToolBarManager toolbarManager;
	
	/** This is a callback that will allow us to create the viewer and initialize it. */
	public void createPartControl(Composite parent) {
		dmlDatagrid = new DmlJobsWidget(parent);

		createActions();
		initializeToolBar();
		initializeMenu();
	}


	private void createActions() {
	}

	private void initializeToolBar() {
		// Only stored; nothing is added to the toolbar here.
		toolbarManager = getViewSite().getActionBars().getToolBarManager();
	}
	
	private void initializeMenu() {
	}

	@Override
	public void setFocus() {
		LoggerService.INSTANCE.trackPage(getClass());
	}
	
	/**
	 * Generate unique id
	 */
	public static String getNewSecondaryId() {
	    // Increments before reading, so successive calls yield "1", "2", "3"; the counter is
	    // shared with getSecondaryId.
	    return String.valueOf(secondaryId.incrementAndGet());
	}
	
	@Override
	public void dispose() {
		// Disposes the widget before the part itself and drops the reference.
		this.dmlDatagrid.dispose();
		this.dmlDatagrid = null;
		super.dispose();
	}
	
	public String getEditorId() {
	    return editorId;
	}
	
	public DmlJobsView setEditorId(String editorId) {
	    this.editorId = editorId;
	    return this;
	}

	@Override
	public void doSave(IProgressMonitor progressMonitor) {}
	
	@Override
	public void doSaveAs() {}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}
	
	@Override
	public int promptToSaveOnClose() {
		return ISaveablePart2.DEFAULT;
	}	
	
	/**
	 * Case-insensitive, so "Abc" matches "aBC"; setEditorId must have been called first, since
	 * editorId is dereferenced.
	 */
	public boolean isReusable(String resolvedId) {
		return editorId.equalsIgnoreCase(resolvedId);
	}
	
	/**
	 * Generate unique id
	 */
	public static String getSecondaryId() {
	    // Same counter as getNewSecondaryId, so calls to either method never repeat a value.
	    return String.valueOf(secondaryId.incrementAndGet());
	}


    public void execute(Connection conn, String script) {}
	
}
