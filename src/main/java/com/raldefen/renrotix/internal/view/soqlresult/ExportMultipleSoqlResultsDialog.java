/*
 * Lets the user pick several SOQL result grids from the open results views. getExportableGrids
 * gathers the candidate grids, and createDialogArea hands them to a multi-select list widget that
 * fills the dialog; OK and Cancel close it through the standard dialog handling.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExportMultipleSoqlResultsDialog extends RfeTitleAreaDialog {

    /**
     * Created in createDialogArea, so it is null until the dialog area has been built.
     */
    private ListSelectionWidget<SoqlDatagrid> widget;

    public ExportMultipleSoqlResultsDialog(Shell parentShell) {
        super(parentShell, ExportMultipleSoqlResultsDialog.class.getSimpleName(), true);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 400);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(Utils.newGridLayout(1, 0, 0));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Grids are gathered once, when the area is built, so views opened while the dialog is up
        // are not listed.
        List<SoqlDatagrid> grids = getExportableGrids();
        var options = new ListSelectionOptions<SoqlDatagrid>();
        options.setAvailableItems(grids);
        options.setMulti(true);
        widget = new ListSelectionWidget<>(container, options);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, OK, IDialogConstants.OK_LABEL, true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Adds nothing to the default, which sets the OK return code and closes the dialog.
        super.okPressed();
    }

    /**
     * Static so callers can check the candidate list without opening the dialog. A view reference
     * whose view is not yet created yields null from getView(false), since false asks not to
     * restore it, and is skipped, as is any view whose grid ended in an execution error; these
     * null markers are then dropped by the filter.
     */
    public static List<SoqlDatagrid> getExportableGrids() {
        List<SoqlDatagrid> grids = Utils.getViews("com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView").stream()
                .map(v -> {
                    SoqlResultsView view = (SoqlResultsView) v.getView(false);
                    return view == null || view.getSoqlDatagrid().isExecutionError() ? null : view.getSoqlDatagrid();
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return grids;
    }
}
