/*
 * A dialog for adding or editing one dataload step, with all editing done by an embedded
 * DataloadStepWidget. Constructing it with a null step puts it in add mode, which only changes the
 * title. OK validates through the widget and only then replaces step with the widget's result,
 * which getStep returns after the dialog closes.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.DialogSizes;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DataloadStepEditorDialog extends RfeTitleAreaDialog {
    private DataloadStep step;
    private boolean add = false;
    private DataloadStepWidget widget;

    private Map<DataSourceType, List<String>> dataSourcesMap;

    /**
     * Create the dialog.
     */
    public DataloadStepEditorDialog(Shell parentShell, DataloadStep step, Map<DataSourceType, List<String>> dataSourcesMap) {
        super(parentShell, "DataloadStepEditorDialog", true);

        this.step = step;
        this.dataSourcesMap = dataSourcesMap;
        if (step == null) {
            add = true;
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // In edit mode the step name is appended only when it is non-blank; a step named Load
        // gives "Edit Dataload Step - Load".
        setTitle(add ? "Add Dataload Step"
                : "Edit Dataload Step" + (Dtils.isBlank(step.getName()) ? "" : " - " + step.getName()));

        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Composite container = new Composite(area, SWT.NONE);
        // Zero margins and spacing let the widget use the whole dialog area.
        GridLayout gl_container = new GridLayout(1, false);
        gl_container.verticalSpacing = 0;
        gl_container.marginWidth = 0;
        gl_container.marginHeight = 0;
        gl_container.horizontalSpacing = 0;
        container.setLayout(gl_container);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // The widget gets the step (null in add mode), the data sources map and this dialog.
        widget = new DataloadStepWidget(container, true, step, dataSourcesMap, this);
        widget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        return area;
    }

    /**
     * Create contents of the button bar.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getRfeInitialSize() {
        return DialogSizes.large;
    }

    @Override
    protected void okPressed() {
        // If validation fails, the dialog stays open and step is left unchanged.
        if (!widget.validate()) {
            return;
        }
        // The step built from the UI replaces the field, so after OK in add mode getStep returns
        // the new step.
        step = widget.syncUIToModel();

        super.okPressed();
    }

    /**
     * After Cancel this is still the constructor's step, which is null in add mode.
     */
    public DataloadStep getStep() {
        return step;
    }
}
