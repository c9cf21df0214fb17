/*
 * Edits a new or existing dataload in a dialog with a name field and two tabs: a single-step
 * editor bound to the first step, and a multi-step grid over the whole step list. The constructor
 * works on the result of deepClone rather than on the passed object. On Save the name, steps and
 * notifications are set back onto the passed object; in add mode the working object is added
 * instead. Switching tabs pushes the single-step editor's UI into the model before the grid
 * refreshes, and the run flag set by the pressed button decides whether a run starts after the
 * dialog closes.
 */
package com.raldefen.renrotix.internal.dataload.ui;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.NotificationsDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.dataload.ui.stepeditor.DataloadStepWidget;
import com.raldefen.renrotix.internal.dataload.ui.stepsgrid.DataloadStepsWidget2;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DataloadDialog extends RfeTitleAreaDialog {
    private DataloadService dataloadService = DataloadService.INSTANCE;

    private Text txtName;

    private DataloadStepsWidget2 stepsWidget;

    private CTabFolder tabFolder;
    private CTabItem multiStepTab;
    private CTabItem singleStep;
    private DataloadStepWidget stepEditorWidget;

    private Map<DataSourceType, List<String>> dataSourcesMap;

    /**
     * Working object that both tab widgets edit; originalDataload is only written back to in edit
     * mode.
     */
    private Dataload dataload;
    private Dataload originalDataload;
    /**
     * True when the constructor got null; it picks the title, the button labels and add versus
     * update on save.
     */
    private boolean addMode;

    /**
     * Set by buttonPressed just before okPressed and read by startDataloadRun after the dialog
     * closes.
     */
    private boolean run;

    /**
     * Kept apart from the dataload so NotificationsDialog can edit it while the dialog is open; it
     * is set onto the dataload only in okPressed.
     */
    private DataloadNotifications notifications;

    public DataloadDialog(Shell parentShell, Dataload dataload) {
        super(parentShell, "DataloadEditorDialog", true);
        this.setShellStyle(SWT.SHELL_TRIM | SWT.BORDER);

        // Built on each construction, so the source lists reflect the connections and accounts
        // present when the dialog opens.
        this.dataSourcesMap = buildDataSourcesMap();

        this.addMode = dataload == null;
        this.originalDataload = dataload;
        this.dataload = initDataload(dataload);
        this.notifications = Dtils.firstNotNull(this.dataload.getNotifications(), new DataloadNotifications());
    }

    private Dataload initDataload(Dataload dataload) {
        if(dataload==null) dataload = new Dataload();
        else dataload = JsonMapper.INSTANCE.deepClone(dataload);
        
        // Guarantees at least one step, because createDialogArea, handleTabSwitch,
        // syncSingleStepState and okPressed all read getSteps().get(0) without a size check.
        if(dataload.getSteps().isEmpty()) {
            dataload.getSteps().add(new DataloadStep().setType(DataloadType.export));
        }
        
        return dataload;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(addMode ? "New Dataload"
                : ("Edit Dataload - " + Dtils.emptyIfNull(dataload.getName())));

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblName = new Label(container, SWT.NONE);
        lblName.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        lblName.setText("Dataload Name");

        txtName = new Text(container, SWT.BORDER);
        txtName.addFocusListener(new FocusAdapter() {

            // Passes the dataload name to the step editor as its default name each time the name
            // field loses focus.
            @Override
            public void focusLost(FocusEvent e) {
                if (stepEditorWidget != null)
                    stepEditorWidget.setDefaultName(txtName.getText());
            }
        });
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        tabFolder = new CTabFolder(container, SWT.BORDER | SWT.FLAT);
        tabFolder.addSelectionListener(new RfeSelectionAdapter() {

            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                handleTabSwitch();
            }

        });
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

        singleStep = new CTabItem(tabFolder, SWT.NONE);
        singleStep.setText("Single Step");
        singleStep.setImage(UIResources.getImage("extension_obj.gif"));
        // Binds the editor to step 0 of the same list the multi-step grid receives, so both views
        // change the same step objects.
        stepEditorWidget =
                new DataloadStepWidget(this.tabFolder, false, dataload.getSteps().get(0), dataSourcesMap, this);
        singleStep.setControl(this.stepEditorWidget);

        multiStepTab = new CTabItem(tabFolder, SWT.NONE);
        multiStepTab.setText("Multi Step");
        multiStepTab.setImage(UIResources.getImage("extensions_obj.gif"));

        this.stepsWidget = new DataloadStepsWidget2(this.tabFolder, dataload.getSteps(),
                this.dataSourcesMap, null);

        this.multiStepTab.setControl(this.stepsWidget);

        // Chooses the opening tab from the step count: with 3 steps the Multi Step tab is shown,
        // with 1 step the Single Step tab is shown.
        if (dataload.getSteps().size() > 1) {
            tabFolder.setSelection(multiStepTab);
        } else {
            tabFolder.setSelection(singleStep);
        }

        // Fills the name field only after the widgets exist, since txtName is created above.
        syncModelToUi();
        return area;
    }

    /**
     * Entering the multi-step tab first flushes the editor into its step so the grid shows current
     * values. Entering the single-step tab rebinds the editor to whatever step is first in the
     * list at that moment, naming it from the name field if its name is blank.
     */
    protected void handleTabSwitch() {
        if (isMultiStepTabSelected()) {
            stepEditorWidget.syncUIToModel();
            stepsWidget.refresh(); // TODO - fix it with table model change
                                   // event
        }

        if (isSingleStepSelected()) {
            DataloadStep firstStep = dataload.getSteps().get(0);
            if (StringUtils.isBlank(firstStep.getName()))
                firstStep.setName(txtName.getText());

            stepEditorWidget.setDataloadStep(firstStep);
        }
    }

    /**
     * Called from okPressed after validation. It does the same model work as a tab switch but
     * neither rebinds the editor nor refreshes the grid.
     */
    protected void syncSingleStepState() {
        if (isSingleStepSelected()) {
            stepEditorWidget.syncUIToModel();
        }

        if (isMultiStepTabSelected()) {
            DataloadStep firstStep = dataload.getSteps().get(0);
            if (StringUtils.isBlank(firstStep.getName()))
                firstStep.setName(txtName.getText());
        }
    }

    private boolean isSingleStepSelected() {
        // Compares the selected tab item by identity with the stored item.
        if (tabFolder.getSelection() == singleStep)
            return true;
        return false;
    }

    private boolean isMultiStepTabSelected() {
        if (tabFolder.getSelection() == multiStepTab)
            return true;
        return false;
    }

    private void syncModelToUi() {
        txtName.setText(Dtils.emptyIfNull(dataload.getName()));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // The default OK button saves and runs; id 999 saves without running and id 998 opens the
        // notification settings; buttonPressed maps these ids.
        String okLabel = addMode ? "Create and Run" : "Save and Run";
        String saveLabel = addMode ? "Create" : "Save";

        createButton(parent, IDialogConstants.OK_ID, okLabel, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        createButton(parent, 999, saveLabel, false);
        createButton(parent, 998, "Edit Notifications", false);
    }

    private void editNotifications() {
        new NotificationsDialog(Utils.getMainShell(), "Dataload Notification Settings", null, notifications).open();
    }

    @Override
    protected Point getRfeInitialSize() {
        // Fixed starting size of 1400 by 800.
        return new Point(1400, 800);
    }

    /**
     * Maps sfdc to connection names in the order the service returns them, and file to an empty
     * list. It maps gsheet to the sorted names of data accounts whose type reports isGoogle.
     */
    private static Map<DataSourceType, List<String>> buildDataSourcesMap() {
        Map<DataSourceType, List<String>> sourcesMap =
                Dtils.mapOf(DataSourceType.sfdc, ConnectionService.INSTANCE.getConnections().stream()
                        .map(conn -> conn.getName()).collect(Collectors.toList()));

        sourcesMap.put(DataSourceType.file, new ArrayList<>());

        sourcesMap.put(DataSourceType.gsheet,
                DataAccountsService.instance.getDataAccounts().stream()
                        .filter(it -> it.getType().isGoogle()).map(conn -> conn.getName()).sorted()
                        .collect(Collectors.toList()));

        return sourcesMap;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (IDialogConstants.OK_ID == buttonId) {
            this.run = true;
            okPressed();
        } else if (999 == buttonId) {
            this.run = false;
            okPressed();
        } else if (998 == buttonId) {
            editNotifications();
        } else {
            cancelPressed();
        }
    }

    @Override
    protected void okPressed() {
        // A failed validation returns early and leaves the dialog open with its error message.
        if (!validate())
            return;

        // update dataload
        
        syncSingleStepState();

        dataload.setName(txtName.getText());
        // The first step takes the dataload name when there is at most one step or its own name is
        // blank. For example, with name Accounts and a single step named x, the step becomes
        // Accounts; with two steps and the first named x, it stays x.
        if (dataload.getSteps().size() <= 1 || StringUtils.isBlank(dataload.getSteps().get(0).getName())) {
            dataload.getSteps().get(0).setName(this.dataload.getName());
        }

        this.dataload.setNotifications(notifications);

        if (addMode) {
            this.dataloadService.addNew(dataload);
        } else {
            // In edit mode the edited values are set onto the object passed to the constructor,
            // which is then handed to updateDataload; the steps list itself is shared with the
            // working object.
            originalDataload.setName(dataload.getName());
            originalDataload.setSteps(dataload.getSteps());
            originalDataload.setNotifications(dataload.getNotifications());

            this.dataloadService.updateDataload(originalDataload);
        }

        // The dialog closes before any run starts, so a failing run does not undo the save.
        super.okPressed();
        startDataloadRun();
    }

    private void startDataloadRun() {
        if (this.run) {
            try {
                // Starts the working dataload object. Any exception goes to Utils.handleException
                // instead of propagating out of okPressed.
                dataloadService.startDataload(dataload);
            } catch (Exception ex) {
                Utils.handleException(ex);
            }
        }
    }

    /**
     * Requires a non-blank name, then validates the step editor only while the Single Step tab is
     * selected; on the multi-step tab no step checks run here. Any Throwable is reported and
     * counts as invalid.
     */
    public boolean validate() {
        try {
            if (StringUtils.isBlank(txtName.getText())) {
                setErrorMessage("Please enter dataload name");
                txtName.setFocus();
                return false;
            }

            if (!isSingleStepSelected() || stepEditorWidget.validate()) {
                return true;
            }

            return false;
        } catch (Throwable ex) {
            Utils.handleException(ex);
            return false;
        }
    }
}
