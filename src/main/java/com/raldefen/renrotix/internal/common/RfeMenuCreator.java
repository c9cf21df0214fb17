/*
 * Supplies a drop-down menu that is rebuilt on every getMenu(Control) call. The previous menu is
 * disposed, a new context menu is created from a fresh MenuManager, and the consumer fills it
 * through an RfeMenuManager that wraps both. Building at open time lets the contents reflect
 * current state, such as license-gated entries.
 */
package com.raldefen.renrotix.internal.common;

import java.util.function.Consumer;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class RfeMenuCreator implements IMenuCreator {

    private Consumer<RfeMenuManager> mgrConsumer;
	private Menu menu;

    public RfeMenuCreator(Consumer<RfeMenuManager> mgrConsumer) {
    	this.mgrConsumer = mgrConsumer;
	}

	@Override
	public void dispose() {
		if (menu != null) {
			menu.dispose();
		}
	}
	
	@Override
	public Menu getMenu(Control parent) {
		if (menu != null) {
			menu.dispose();
		}
		MenuManager menuMgr = new MenuManager();
		menu = menuMgr.createContextMenu(parent);
		// The menu is stored before the consumer runs, and the consumer can reach it through
		// RfeMenuManager.getMenu().
		mgrConsumer.accept(new RfeMenuManager(menuMgr, menu));
		return menu;
	}

	public Menu getMenu(Menu parent) {
		// No cascading form is provided; null is returned for a parent Menu.
		return null;
	}
}
