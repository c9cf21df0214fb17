/*
 * Read-only editor that shows one connection in four tabs: overview, objects, metadata and org
 * limits, all bound to the input's connection. init stores the ConnectionEditorInput and names the
 * part. createPartControl then builds the tabs and calls setTab, which selects a tab by its label
 * and calls init on the widget it shows. Saving does nothing and the part is never dirty.
 */
package com.raldefen.renrotix.ui.editor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.deployments.MetadataComponentsMode;
import com.raldefen.renrotix.internal.deployments.MetadataComponentsWidget;
import com.raldefen.renrotix.internal.editor.conneditor.ConnectionOverviewWidget;
import com.raldefen.renrotix.internal.editor.conneditor.ObjectsWidget;
import com.raldefen.renrotix.internal.reports.orglimits.OrgLimitsWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class ConnectionEditor extends RfeConnectionEditor implements ConnectionProvider {
    public static final String ID = "com.raldefen.ui.editor.ConnectionEditor";

    /**
     * Set by init; createPartControl and getConnection both read it, so neither may run first.
     */
    private ConnectionEditorInput input = null;
    private RfeTabFolder tabFolder;
    private ConnectionColorComposite connColor;
    private ObjectsWidget objectsWidget;
    private ConnectionOverviewWidget overviewWidget;
    private OrgLimitsWidget orgLimitsReport;
    /**
     * Kept so that dispose can dispose the children built on it before the part itself is
     * disposed.
     */
    private Composite parent;
    private MetadataComponentsWidget metadataWidget;

    public ConnectionEditor() {
        setTitleImage(UIResources.getImage("icons2/toolWindowDatabaseGreen.png;icons2/toolWindowDatabaseGreen_dark.png"));
    }

    @Override
    public void dispose() {
        Utils.disposeChildren(parent);
        super.dispose();
    }

    @Override
    public void createPartControl(Composite parent) {
        this.parent = parent;

        // The connection-colored composite is the root of all tab content; it gets one column with
        // zero margins and spacing so the tab folder fills it.
        connColor = new ConnectionColorComposite(parent, input.getConnection());
        GridLayout gl_comSoql = new GridLayout(1, false);
        gl_comSoql.marginWidth = 0;
        gl_comSoql.marginHeight = 0;
        gl_comSoql.verticalSpacing = 0;
        connColor.setLayout(gl_comSoql);

        tabFolder = new RfeTabFolder(connColor);
        tabFolder.addTab("Overview", "icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png",
                overviewWidget = new ConnectionOverviewWidget(tabFolder, input.getConnection()));
        // Built in favorites mode only when the input asks for the favorites tab.
        objectsWidget = new ObjectsWidget(tabFolder, input.getConnection(),
                input.getTab() != null && input.getTab() == ConnectionTab.favorites);
        tabFolder.addTab("Objects", "icons2/object_scala.png", objectsWidget);
        tabFolder.addTab("Metadata", "icons2/Module.png",
				metadataWidget = new MetadataComponentsWidget(tabFolder, input.getConnection(), null, null,
						MetadataComponentsMode.view, null, false, false));
        // The org limits report takes a list of connections; here the list holds just this one.
        tabFolder.addTab("Org Limits", "icons2/sqlGroupByType.png;icons2/sqlGroupByType_dark.png", orgLimitsReport = new OrgLimitsWidget(
                tabFolder, Dtils.listOf(input.getConnection()), true));

        // Opens on whichever tab the input names.
        setTab(input.getTab());
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Any input that is not a ConnectionEditorInput makes this cast throw ClassCastException.
        this.input = (ConnectionEditorInput) input;
        setSite(site);
        setInput(input);
        // An input named Prod, for example, gives the part name Prod - Connection.
        setPartName(input.getName() + " - Connection");
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public Connection getConnection() {
        return input.getConnection();
    }

    public void setTab(ConnectionTab tab) {
        tab = Dtils.firstNotNull(tab, ConnectionTab.overview);
        // favorites and objects share the label Objects, so both select the same tab and differ
        // only in the flag set below.
        tabFolder.setSelection(tab.getTabName());
        // Metadata and Org Limits get no init call here, since no enum value selects them.
        if (tab == ConnectionTab.overview)
            overviewWidget.init();
        else if (tab == ConnectionTab.favorites) {
            objectsWidget.init();
            objectsWidget.setFavorites(true);
        } else if (tab == ConnectionTab.objects) {
            objectsWidget.init();
            objectsWidget.setFavorites(false);
        }
    }
}
