/*
 * View whose content is rebuilt on each setInput call. The container made in createPartControl is
 * emptied, and a new RecordHierarchyWidget is placed in it for the given connection, object,
 * field, id and hierarchy. The part title is then set from the object name and the record name
 * that the widget resolves. createPartControl must run before setInput, because setInput works on
 * container.
 */
package com.raldefen.renrotix.ui.view.recordhierarchy;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.recordhierarchy.HierarchyRecord;
import com.raldefen.renrotix.internal.view.recordhierarchy.RecordHierarchyWidget;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecordHierarchyView extends RfeViewPart {

    public static final String ID = "com.raldefen.ui.view.recordhierarchy.RecordHierarchyView";

    private Composite container;

    public RecordHierarchyView() {
    }

    @Override
    public void createPartControl(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        // One-column grid layout, so the single widget can fill it through newGridDataFilling.
        container.setLayout(Utils.newGridLayout(1, 0, 5));
        createActions();
        initializeToolBar();
        initializeMenu();
    }

    public void setInput(Connection conn, SobjectDetails object, String field, String id, HierarchyRecord hierarchy) {
        // The previous widget is disposed first, so repeated calls show only the latest hierarchy.
        Utils.disposeChildren(container);
        
        RecordHierarchyWidget widget = new RecordHierarchyWidget(container, conn, object, field, id, hierarchy);
        widget.setLayoutData(Utils.newGridDataFilling());
        // For object Foo and a resolved record name Bar the title becomes "Record Hierarchy - Foo
        // - Bar".
        setPartName("Record Hierarchy - " + object.getName() + " - " + widget.getRecordName(hierarchy, id));
        // Lays out the container again so the newly added widget gets its size.
        container.layout();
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
    }

}
