/*
 * Lets the user choose a step's assignment rule as None, Default or a specific rule id, and stores
 * the choice under the assignment_rule key of the shared properties. The constructor loads the
 * stored value into three radio buttons and a text field, and syncUIToModel writes the choice
 * back. validate reports a Selected choice that has an empty id. The lookup button queries
 * AssignmentRule records through the connection, keeps them, and shows them in a single-selection
 * dialog; the picked rule fills the id field.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.RecordLookupDialog;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class AssignmentRulePicker extends RfeFillingComposite {
    private String sobject;
    private Connection conn;
    private Text txtAssignmentId;
    private RfeToolBar tb;
    private List<SfdcRecord> rules;
    private PropertiesBase<?> props;
    private Button btnNone;
    private Button btnDefault;
    private Button btnSelected;

    public AssignmentRulePicker(Composite parent, Connection conn, PropertiesBase<?> props) {
        super(parent);
        this.props = props;
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        GridLayout gridLayout = (GridLayout) getLayout();
        // Five columns put the three radios, the id text and the lookup toolbar on one row.
        gridLayout.numColumns = 5;
        this.conn = conn;

        btnNone = new Button(this, SWT.RADIO);
        btnNone.setText("None");

        btnDefault = new Button(this, SWT.RADIO);
        btnDefault.setText("Default");

        btnSelected = new Button(this, SWT.RADIO);
        btnSelected.setText("Selected");

        txtAssignmentId = new Text(this, SWT.BORDER);
        txtAssignmentId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        tb = new RfeToolBar(this);

        tb.buttonLookup(() -> lookupId());

        syncModelToUI();
    }

    /**
     * A blank value selects None, default in any letter case selects Default, and anything else
     * selects Selected and shows the trimmed id. With null props nothing is set.
     */
    public void syncModelToUI() {
        if (props == null) {
            return;
        }
        String value = props.getString("assignment_rule");
        if (Dtils.isBlank(value)) {
            btnNone.setSelection(true);
        } else if ("default".equalsIgnoreCase(value)) {
            btnDefault.setSelection(true);
        } else {
            btnSelected.setSelection(true);
            txtAssignmentId.setText(value.trim());
        }
    }

    /**
     * None stores null, Default stores default, and Selected stores the raw text without trimming.
     * props must be non-null here.
     */
    public void syncUIToModel() {
        String value = null;
        if (btnNone.getSelection()) {
        } else if (btnDefault.getSelection()) {
            value = "default";
        } else {
            value = txtAssignmentId.getText();
        }

        props.setString("assignment_rule", value);
    }

    public boolean validate(Consumer<Message> consumer) {
        // Only the Selected choice with a blank id fails; None and Default always pass.
        if (btnSelected.getSelection() && Dtils.isBlank(txtAssignmentId.getText())) {
            consumer.accept(Message.error("Please select an assignment id or specify None or Default"));
            return false;
        }
        return true;
    }

    private void lookupId() {
        // Rules are loaded once per picker, and later lookups reuse the list even if the sobject
        // property changes. For sobject Lead the filter reads where sobjecttype = 'Lead'; a blank
        // sobject drops the filter and lists every rule.
        if (rules == null) {
            String sobject = props.getString("sobject");
            // Escape the sobject name so it cannot break out of the SOQL string literal
            String soql = "select Active, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate, Name, Id, SobjectType " +
                    " from AssignmentRule " +
                    (Dtils.isBlank(sobject) ? "" : ("where sobjecttype = '" + sobject.replace("\\", "\\\\").replace("'", "\\'") + "'")) +
                    " order by Name";
            // The query runs inside a progress dialog of unknown length, and its records become
            // the kept list.
            Utils.runInProgressDialog("Loading Assignment Rules...", IProgressMonitor.UNKNOWN, monitor -> rules = conn.executeSoqlAllRows(soql, monitor).getRecords());
        }

        DatatableOptions<SfdcRecord> options = new DatatableOptions<>();
        options.addColumn("Sobject", DatatableColType.text, 100, v -> v.getString("SobjectType"));
        options.addColumn("Name", DatatableColType.text, 100, v -> v.getString("Name"));
        options.addColumn("Active", DatatableColType.boolean_, 100, v -> v.getBoolean("Active"));
        options.addColumn("Created By", DatatableColType.text, 150, v -> v.getString("CreatedBy.Name"));
        options.addColumn("Created Date", DatatableColType.datetime, 200, v -> v.getDatetime("CreatedDate"));
        options.addColumn("Modified By", DatatableColType.text, 150, v -> v.getString("LastModifiedBy.Name"));
        options.addColumn("Modified Date", DatatableColType.datetime, 200, v -> v.getDatetime("LastModifiedDate"));
        options.setSingleSelection(true);

        RecordLookupDialog dialog = new RecordLookupDialog(Utils.getMainShell(), "Select Assignment Rule", "Select an assignment rule and click Ok. You can also double click assignment rule to select it.",
                options, rules);

        // Closing the dialog without OK leaves the id text and the radio choice unchanged.
        if (!Utils.isOk(dialog.open())) {
            return;
        }

        // Single selection makes the first selection the chosen rule. Its Id fills the text, and
        // the Selected radio is set to match.
        txtAssignmentId.setText(dialog.getSelections().get(0).getId());
        btnSelected.setSelection(true);
    }


    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

}
