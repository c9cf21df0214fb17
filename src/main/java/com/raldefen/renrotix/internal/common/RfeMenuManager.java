/*
 * Wraps a JFace IMenuManager with helpers that turn labels and runnables into actions, add entries
 * only for certain license tiers, build nested submenus and add check items, including ones whose
 * state is kept in preferences. Contribution items pass through one add method that drops a
 * separator directly following another, and separatorAdded carries that state between calls.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;

public class RfeMenuManager {
    private IMenuManager menuManager;
    /**
     * True when the last item added through add(IContributionItem) was a separator; adding an
     * action or any other item clears it.
     */
    private boolean separatorAdded = false;
	private Menu menu;

    public RfeMenuManager(String label, String image) {
        // New submenu manager with a label and an image and no id.
        this(new MenuManager(label, UIResources.getImageDescriptor(image), null));
    }
    
    public RfeMenuManager(IMenuManager mgr) {
    	this(mgr, null);
    }

    /**
     * menu is the SWT menu already built for mgr, or null when the wrapper has only the manager.
     */
    public RfeMenuManager(IMenuManager mgr,  Menu menu) {
        this.menuManager = mgr;
        this.menu = menu;
    }

    public void add(String label) {
        // Adds an entry that does nothing when chosen.
        add(Utils.newAction(label, () -> {
        }));
    }

    public void add(String label, Runnable runner) {
        add(Utils.newAction(label, runner));
    }

    public void addProPlus(String label, Runnable runner) {
        // The entry is left out entirely, not disabled, when the tier check fails; the check runs
        // while the menu is built.
        if (LicenseLimits.instance.isProPlus()) {
            add(Utils.newAction(label, runner));
        }
    }

    public void addPaid(String label, Runnable runner) {
        if (LicenseLimits.instance.isPaid()) {
            add(Utils.newAction(label, runner));
        }
    }

    public void addEnterprise(String label, Runnable runner) {
        if (LicenseLimits.instance.isEnterprise()) {
            add(Utils.newAction(label, runner));
        }
    }

    public void add(String label, String imageId, Runnable runner) {
        add(Utils.newAction(label, imageId, runner));
    }

    public void addCommand(String label, String commandId) {
        // The command runs only when the entry is chosen.
        add(Utils.newAction(label, () -> Utils.executeCommand(commandId)));

    }

    public void separator() {
        // Bypasses the duplicate check and does not set separatorAdded, so a separator added
        // through add(IContributionItem) right after it still appears.
        menuManager.add(new Separator());
    }

    public void add(IAction action) {
        menuManager.add(action);
        separatorAdded = false;
    }

    public void add(IContributionItem item) {
        // For example, separator, separator, action adds one separator and then the action;
        // because the flag starts false, a leading separator is kept.
        if (item instanceof Separator) {
            if (!separatorAdded) {
                separatorAdded = true;
                menuManager.add(item);
            }
        } else {
            separatorAdded = false;
            menuManager.add(item);
        }
    }

    public IMenuManager getMenuManager() {
        return menuManager;
    }

    public void add(RfeMenuManager actionsMgr) {
        // The nested manager is added as an ordinary contribution item and clears the separator
        // flag.
        add(actionsMgr.getMenuManager());
    }

    public RfeMenuManager addMenu(String label) {
        return addMenu(label, null, null);
    }

    public RfeMenuManager addMenu(String label, String image) {
        // The child wrapper has no SWT menu of its own; its entries appear as a submenu of this
        // one.
        RfeMenuManager mgr = new RfeMenuManager(new MenuManager(label, UIResources.getImageDescriptor(image), null));
        add(mgr.getMenuManager());
        return mgr;
    }

    public RfeMenuManager addMenu(String label, String image, Consumer<RfeMenuManager> consumer) {
        RfeMenuManager mgr = addMenu(label, image);
        if (consumer != null) {
            // The consumer fills the child after it is already attached to this menu.
            consumer.accept(mgr);
        }

        return mgr;
    }

    public void addCheck(String label, boolean checked, Consumer<Boolean> runner) {
        // The action's runnable must read the action's checked state, but the action exists only
        // after newAction returns; the holder is filled afterwards, before any click can run it.
        AtomicReference<Runnable> runner2 = new AtomicReference<>();
        Action action = Utils.newAction(label, IAction.AS_CHECK_BOX, () -> runner2.get().run());
        // The initial state is set before the item is added, so the menu shows it from the start.
        action.setChecked(checked);
        add(action);

        runner2.set(() -> runner.accept(action.isChecked()));
    }

	public Menu getMenu() {
		return menu;
	}

	public RfeMenuManager addMenu(String label, Consumer<RfeMenuManager> consumer) {
		return addMenu(label, null, consumer);
	}
	
	public boolean addPersistedToggle(String label, String key, Consumer<Boolean> consumer) {
		return addPersistedToggle(label, key, false, consumer);
	}
	
	public boolean addPersistedToggle(String label, String key, boolean defaultVal, Consumer<Boolean> consumer) {
		// Reads the stored value with defaultVal as the fallback; each toggle writes the new value
		// before calling the consumer.
		Boolean currentValue = Preferences.getBoolean(key, defaultVal);
		addCheck(label, currentValue, val -> {
			Preferences.setBoolean(key, val);
			consumer.accept(val);
		});
		// Returns the value read back from preferences under key.
		return Preferences.getBoolean(key);
	}
}
