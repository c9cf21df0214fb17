/*
 * Builds the workbench window's action bars. It registers a global open-resource action, and when
 * the license is paid it fills the cool bar with a main toolbar of buttons and drop-down menus.
 * That toolbar is followed by an empty status toolbar. The license level decides which entries
 * appear: Pro Plus adds the recent metadata menu and the Search Metadata button. An unpaid
 * license, or a failing license check, leaves the cool bar empty. The menu bar is left to the base
 * class.
 */
package com.raldefen.renrotix.ui;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.action.OpenResourceDialogAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
    private IActionBarConfigurer configurer;
    /**
     * Set at the start of fillCoolBar, before the license check, so it holds the manager even when
     * no toolbar is added.
     */
    private ICoolBarManager coolBar;

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
        this.configurer = configurer;
    }

    @Override
    public void fillActionBars(int flags) {
        // Registering the action with the configurer lets the workbench bind it as a global
        // action, for example to a key binding, before the base class fills the bars.
        configurer.registerGlobalAction(new OpenResourceDialogAction());
        super.fillActionBars(flags);
    }

    @Override
    protected void fillCoolBar(ICoolBarManager coolBar) {
        this.coolBar = coolBar;

        try {
            // Any Throwable from the license check, including errors that are not exceptions, is
            // treated like an unpaid license: no toolbars are added.
            if (!LicenseLimits.instance.isPaid()) return;
        } catch (Throwable t) {
            return;
        }

        ActionsManager actions = ActionsManager.instance;
        // FLAT gives borderless buttons, and RIGHT places item text to the right of the image.
        ToolBarManager tb = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        // The id names this toolbar within the cool bar, and the status toolbar added at the end
        // uses its own id.
        coolBar.add(new ToolBarContributionItem(tb, "renrotix.main"));

        // Each menu entry receives a lambda that fills the drop-down's menu manager from
        // MenuProvider. Entries here pass null where later entries pass an ActionsManager method.
        Utils.addToolbarManagerMenu(tb, null, "icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png", "Add new Connection", null, (mgr) -> {
            MenuProvider.addNewQuickConnectionMenus(mgr, false);
        });
        Utils.addToolbarManagerMenu(tb, null, "icons2/annotate.png;icons2/annotate_dark.png", "Create new file of particular type", null, (mgr) -> {
            MenuProvider.addToolbarNewMenuItems(mgr, null);
        });
        Utils.addToolbarManagerMenu(tb, null, "icons2/menu-open.png;icons2/menu-open_dark.png", "Open external file", null, (mgr) -> {
            MenuProvider.addToolbarOpenMenuItems(mgr);
        });
        Utils.addToolbarManagerMenu(tb, null, "icons2/regexp.png", "Open recent file", null, (mgr) -> {
            MenuProvider.addToolbarRecentFilesMenuItems(mgr);
        });

        addSeparator(tb);

        Utils.addToolbarManagerMenu(tb, null, "icons2/sql.png", "Open Query Editor", actions::openQueryEditor, (mgr) -> {
            MenuProvider.addToolbarQueryEditorMenuItems(mgr);
        });
        Utils.addToolbarManagerMenu(tb, null, "icons2/as.png", "Open Apex Editor", actions::openApexEditor, (mgr) -> {
            MenuProvider.addToolbarApexEditorMenuItems(mgr);
        });
        addButton(tb, null, "icons2/http_requests_run_configuration.png", "Open Rest Api Editor", actions::openRestApiEditor);

        addSeparator(tb);

        // Pro Plus licenses get the recent metadata menu here and the Search Metadata button
        // below. Other paid licenses skip both.
        if (LicenseLimits.instance.isProPlus())
            Utils.addToolbarManagerMenu(tb, null, "icons2/xml.png", "Open recent Metadata File", null, (mgr) -> {
                MenuProvider.addToolbarRecentMetadataMenuItems(mgr);
            });
        Utils.addToolbarManagerMenu(tb, null, "icons2/dataFlow.png", "Open recent Object", null, (mgr) -> {
            MenuProvider.addToolbarRecentObjectsMenuItems(mgr);
        });
        Utils.addToolbarManagerMenu(tb, null, "icons2/favorite.png", "Open Favorite item", null, (mgr) -> {
            MenuProvider.addToolbarFavoritesMenus(mgr);
        });
        Utils.addToolbarManagerMenu(tb, null, "icons2/ConcurrencyDiagram.png;icons2/ConcurrencyDiagram_dark.png", "Open Saved Script", null, (mgr) -> {
            MenuProvider.addToolbarSavedScriptsMenuItems(mgr);
        });
        addButton(tb, null, "icons2/keymapOther.png", "Open Resource", actions::openOpenResourceDialog);
        if (LicenseLimits.instance.isProPlus())
            addButton(tb, null, "icons2/shortcutFilter.png;icons2/shortcutFilter_dark.png", "Search Metadata", actions::openSearchMetadata);
        addSeparator(tb);
        addButton(tb, null, "metadata-db.png", "Open Metadata Db", actions::openMetadataDb);
        LicenseLimits.instance.isEnterprise();
        addButton(tb, null, "formula.png", "Open Formula Playground", actions::openFormulaPlayground);
        addSeparator(tb);

        // A lambda is needed because openPreferences takes an argument, which a method reference
        // like the other buttons use cannot supply.
        addButton(tb, null, "icons2/gearPlain.png", "Open Preferences", () -> ActionsManager.instance.openPreferences(null));
        addSeparator(tb);

        // The status toolbar is added after renrotix.main, so it follows it in the cool bar. It is
        // left empty here.
        ToolBarManager tbStatus = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        coolBar.add(new ToolBarContributionItem(tbStatus, "renrotix.status"));
    }

    private void addSeparator(ToolBarManager tb) {
        tb.add(new Separator());
    }

    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
        // The menu bar is built by the base class alone.
        super.fillMenuBar(menuBar);

    }

    /**
     * Creates the action from text, image and runnable, then sets the tooltip. Every call here
     * passes null text, so the buttons show only an image and a tooltip.
     */
    private void addButton(IToolBarManager toolbar, String text, String image, String tooltip, Runnable run) {
        Action newAction = Utils.newAction(text, image, run);
        newAction.setToolTipText(tooltip);
        toolbar.add(newAction);
    }
}
