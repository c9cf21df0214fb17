/*
 * View that wraps a RecentObjectsWidget in a filling composite and passes focus to it, logging a
 * page visit on each focus change. createPartControl builds the widget first and then runs the
 * action, toolbar and menu setup steps. Those steps only fetch the view site's toolbar and menu
 * managers and add no entries to them.
 */
package com.raldefen.renrotix.ui.view.recentobjects;

import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.recentobjects.RecentObjectsWidget;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecentObjectsView extends RfeViewPart {

    public static final String ID = "com.raldefen.renrotix.ui.view.recentobjects.RecentObjectsView";

    private RecentObjectsWidget widget;

    public RecentObjectsView() {
    }

    @Override
    public void createPartControl(Composite parent) {
        Composite container = new RfeFillingComposite(parent, SWT.NONE);
        widget = new RecentObjectsWidget(container);

        createActions();
        initializeToolBar();
        initializeMenu();
    }

    private void createActions() {
    }

    private void initializeToolBar() {
        getViewSite().getActionBars().getToolBarManager();
    }

    private void initializeMenu() {
        getViewSite().getActionBars().getMenuManager();
    }

    @Override
    public void setFocus() {
    	LoggerService.INSTANCE.trackPage(getClass());
        Utils.setFocus(widget);
    }

}
