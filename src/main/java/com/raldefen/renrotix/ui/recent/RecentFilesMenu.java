/*
 * Supplies a dynamic recent-files menu. fill hooks a listener onto the parent menu manager, and
 * each time the menu is about to show, the manager empties itself and the listener rebuilds a
 * Clear History action, a separator and one action per file name from the recent-files service.
 * Choosing a file asks the service to open it, and Clear History asks for confirmation first.
 */
package com.raldefen.renrotix.ui.recent;

import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;

public class RecentFilesMenu extends ContributionItem {


	public RecentFilesMenu() {
		super("com.raldefen.renrotix.ui.menu.RecentFilesMenu");
	}
	
	/**
	 * Entries are recreated on every show, so the menu follows the service's current list without
	 * any explicit refresh.
	 */
	private IMenuListener menuListener = new IMenuListener() {
		public void menuAboutToShow(IMenuManager mgr) {
			mgr.add(Utils.newAction("Clear History", () -> clearRecentFilesHistory()));
			mgr.add(new Separator());
			RecentFilesService.INSTANCE.getFileNames()
				.forEach(file -> addRecentFile(mgr, file));
		};
		
		private void addRecentFile(IMenuManager mgr, String file) {
			mgr.add(Utils.newAction(file, () -> RecentFilesService.INSTANCE.openRecentFile(file)));
		}
	};

	/**
	 * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Menu,
	 *      int)
	 */
	@Override
	public void fill(Menu menu, int index) {
		IContributionManager parent = getParent();
		if(parent instanceof IMenuManager) {
			IMenuManager menuManager = (IMenuManager) parent;
			// Without remove-all-when-shown, each show would append another copy of every entry
			// after the previous ones.
			menuManager.setRemoveAllWhenShown(true);
			menuManager.addMenuListener(menuListener);
		}
	}

	private void clearRecentFilesHistory() {
		// Returns early on an empty history, so no confirmation dialog appears when there is
		// nothing to clear.
		if(RecentFilesService.INSTANCE.getRecentFiles().isEmpty()) {
			return;
		}
		
		if(Utils.openQuestion("Clear Recent Files?", "Clear the recent files history?")) {
			RecentFilesService.INSTANCE.clearRecentFiles();
		}
	}
}
