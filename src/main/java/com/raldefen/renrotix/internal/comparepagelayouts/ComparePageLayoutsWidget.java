/*
 * Hosts the Compare Page Layouts screen: a toolbar with an object picker, refresh button and
 * status above a container that is rebuilt on each refresh. An object given at construction or
 * chosen in the picker updates the title and status, then triggers refresh. Refresh clears the
 * container and runs the usage service in a monitored task. The resulting models are stored and
 * five tabs are built on the UI thread. Failing the license or layoutable check stops construction
 * before the toolbar exists, leaving only an error message.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModels;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class ComparePageLayoutsWidget extends RfeFillingComposite {
    private Connection conn;
    private RfeToolBar tb;

    private SobjectSummary object; // selected object
    private ComparePageLayoutsUsageService2 service = ComparePageLayoutsUsageService2.instance;
    private RfeTabFolder tabs;
    private Composite compContainer;
    private ComparePageLayoutsModels models;
    private Consumer<String> titleConsumer;

    public ComparePageLayoutsWidget(Composite parent, Connection conn, String sobject,
            Consumer<String> titleConsumer) {
        // Wrap in a ConnectionColorComposite only when no object is given
        super(Dtils.isBlank(sobject) ? new ConnectionColorComposite(parent, conn) : parent);

        this.conn = conn;
        this.titleConsumer = titleConsumer;
        this.object = Dtils.isBlank(sobject) ? null : conn.getSobjectSummary(sobject);

        // Returning here leaves tb and compContainer null, so nothing below may be reached on this
        // path.
        if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
            new ErrorText(this, "Compare Page Layouts feature is available in Enterprise edition");
            return;
        }

        if (Dtils.isNotBlank(sobject)) {
            SobjectSummary sum = conn.getSobjectSummary(sobject);
            if (!sum.isLayoutable()) {
                new ErrorText(this, "Object [" + sobject + "] doesn't support page layouts");
                return;
            }
        }

        createToolBar(this);

        compContainer = new RfeFillingComposite(this);

        if (Dtils.isNotBlank(sobject)) {
            // Passing a one-element list reuses the picker path, which sets the title and status
            // and refreshes at once.
            handleObjectSelection(Dtils.listOf(conn.getSobjectSummary(sobject)));
        } else {
            LongText text = new LongText(compContainer, true, true, false);
            text.setText(Dtils.isBlank(sobject) ? "Select an Object whose page layouts needs to be analyzed for usage"
                    : "Click Refresh to fetch the page layout details and report the analysis");
        }
    }

    private void createTabs(Composite parent) {
        // if there are no page layouts, show message
        if (models.fieldsModel == null || models.fieldsModel.getLayouts().isEmpty()) {
            new ErrorText(parent, "Object [" + object.getUILabel() + "] doesn't have any page layouts");
            return;
        }

        tabs = new RfeTabFolder(parent);
        tabs.addTab("Fields", "field_standard.gif",
                new ComparePageLayoutsFieldsWidget(tabs, models.fieldsModel));
        tabs.addTab("Custom Buttons", "lsite_obj.gif",
                new ComparePageLayoutsCustomButtonsWidget(tabs, models.customButtonsModel));
        tabs.addTab("Standard Buttons (Hidden)", "lsite_obj.gif",
                new ComparePageLayoutsStandardButtonsWidget(tabs, models.standardButtonsModel));
        tabs.addTab("VF Pages", "arraypartition_obj.gif", new ComparePageLayoutsPagesWidget(tabs, models.pagesModel));
        tabs.addTab("Related Lists", "icons2/subtypes.png;icons2/subtypes_dark.png",
                new ComparePageLayoutsRlistsWidget(tabs, models.rlistsModel));

        // Fields is selected after all five tabs exist so it opens first.
        tabs.setSelection("Fields");
    }

    private void createToolBar(Composite parent) {
        tb = new RfeToolBar(parent);

        addSelectObjectMenu();
        tb.buttonRefresh(this::refresh);

        tb.separator();
        tb.addStatus();
    }

    private void addSelectObjectMenu() {
        ObjectPickerOptions2 options = new ObjectPickerOptions2();
        // The picker offers only objects that are both layoutable and data objects, the same kinds
        // this screen can analyze.
        options.setObjectsFilterer(sobj -> sobj.isLayoutable() && sobj.isDataObject());

        // The picker reads the current selection through a supplier, so it reflects whatever
        // object was chosen last.
        tb.menuSelectObject(() -> conn, options, () -> object == null ? null : Dtils.listOf(object),
                this::handleObjectSelection);
    }

    private void handleObjectSelection(List<SobjectSummary> sels) {
        // Only the first selected object is used, so sels must be non-empty.
        object = sels.get(0);
        titleConsumer.accept("Compare Page Layouts - " + sels.get(0).getName() + " - " + conn.getName());

        tb.setStatus("Showing Page Layouts for: " + object.getUILabel());
        refresh();
    }

    private void filter() {
        createTabs(compContainer);
    }

    private void refresh() {
        if (object == null) {
            Utils.showError("Select an Object", "Please select an Object using 'Select Object' option and try again.");
            return;
        }

        // Old tabs or messages are disposed before the task starts so results never stack.
        Utils.disposeChildren(compContainer);

        Utils.runInExecutingWidget(compContainer, "Refreshing Page Layouts Usage...", monitor -> {
            // models is assigned on the worker. Tab creation is sent through syncExec because SWT
            // widgets must be built on the UI thread.
            models = service.getPageLayoutsUsageInfo(conn, object.getName(), monitor);
            Utils.syncExec(() -> filter());
        });
    }

    /**
     * Public entry that runs the same refresh as the toolbar button, including the error when no
     * object is selected.
     */
    public void init() {
        refresh();
    }
}
