/*
 * Displays a SOQL explain plan in a view with a toolbar toggle to pin it. The pinned flag and the
 * widget's executing state together decide, through isReusable, whether a caller may load a new
 * query into this view with setNewInput. A caller that cannot reuse it can open another instance
 * with an id from getSecondaryId. Focus is logged as a page view.
 */
package com.raldefen.renrotix.ui.view.soqlexplainresult;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.soqlexplain.SoqlExplainPlanWidget;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.ResourceManager;

public class SoqlExplainView extends RfeViewPart {
	public static final String ID = "com.raldefen.ui.view.soqlexplain.SoqlExplainView";

	private static AtomicInteger secondaryId = new AtomicInteger();

	private boolean pinned;
	private SoqlExplainPlanWidget widget;
	private Action actionPinView;

	/**
	 * Create the part.
	 */
	public SoqlExplainView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		widget = new SoqlExplainPlanWidget(parent);

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private void createActions() {
		actionPinView = new Action("Pin View", ResourceManager.getPluginImageDescriptor("com.raldefen.renrotix.core", "icons/pin_view.gif")) {
			@Override
			public void run() {
				// Each click flips pinned, which isReusable reads on the next request.
				pinned = !pinned;
			}

		};
		// Pinned is false at creation, so the action starts unchecked.
		actionPinView.setChecked(pinned);
	}

	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		toolbarManager.add(actionPinView);
	}

	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		LoggerService.INSTANCE.trackPage(getClass());
	}

	public boolean isReusable() {
		// Reusable only when the view is unpinned and no query is running: pinned false and
		// executing true gives false.
		if (!pinned && !widget.isExecuting())
			return true;
		return false;
	}

	public void setNewInput(Connection conn, String soql) {
		// Replaces whatever the widget currently shows with the new connection and query.
		widget.setInput(conn, soql);
	}

	/**
	 * Increments before reading, so the ids returned are "1", "2" and so on, unique across
	 * threads.
	 */
	public static String getSecondaryId() {
		return secondaryId.incrementAndGet()+"";
	}
}
