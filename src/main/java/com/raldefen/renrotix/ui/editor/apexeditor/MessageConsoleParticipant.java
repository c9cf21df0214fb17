/*
 * Adds three buttons to a console page's toolbar when the console framework initializes this
 * participant. Two of them publish debug-log events through the shared event service. The third
 * asks the actions manager to filter the console it was created for. The other lifecycle hooks do
 * nothing, and no adapter is offered.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;

public class MessageConsoleParticipant implements IConsolePageParticipant {

	@Override
	public void dispose() {
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public void activated() {
	}

	@Override
	public void deactivated() {
	}

	@Override
	public void init(IPageBookViewPage page, IConsole console) {
		// The toolbar belongs to the page's site, so the buttons appear only on the page being
		// initialized.
		IToolBarManager manager = page.getSite().getActionBars().getToolBarManager();
		
		// The action only publishes an event, so whatever listens for it does the opening; this
		// class keeps no log state.
		Action open = Utils.newAction(null, "debug_log_open.png", () -> EventService.instance.publish(Events.DebugLog_OpenExecuteApexLog));
		open.setToolTipText("Open the current debug log in Debug Log Viewer");
		// All three buttons share the launch group and appear in the order they are appended.
		manager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, open);

		Action save = Utils.newAction(null, "debug_log_save.png", () -> EventService.instance.publish(Events.DebugLog_SaveExecuteApexLog));
		save.setToolTipText("Save the current debug log to Local Debug Logs list");
		manager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, save);
		
		// The icon argument holds two paths joined by a semicolon. The lambda captures this page's
		// console, so the filter acts on that console.
		Action search = Utils.newAction(null, "icons2/shortcutFilter.png;icons2/shortcutFilter_dark.png", () -> ActionsManager.instance.searchConsole(console));
		search.setToolTipText("Filter console log");
		manager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, search);
	}

}
