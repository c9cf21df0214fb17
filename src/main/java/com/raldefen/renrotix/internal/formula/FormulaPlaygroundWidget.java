/*
 * Evaluates a formula live against a sample input field and record, showing the result and its
 * type while the user types. The constructor loads a saved FormulaPlaygroundState. syncModelToUI
 * fills the controls from it, evaluate copies the controls back with syncUIToModel on every run
 * with a non-blank formula, and saveModel writes it out. evaluate merges the saved record entries
 * with the input field into a case-insensitive map and converts the input value to the chosen
 * type. It passes both to FormulaServiceImpl and shows either the result or the exception in the
 * output pane.
 */
package com.raldefen.renrotix.internal.formula;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.UIResources;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FormulaPlaygroundWidget extends RfeFillingComposite {

    private WorkspaceManager ws = WorkspaceManager.INSTANCE;
    private FormulaPlaygroundState formulaState;
    /**
     * getRecord builds this map from the state's entries on its first call and then reuses it, so
     * later changes to the entries do not reach it.
     */
    private Map<String, Object> record = null;
    private Text txtField;
    private KeyValueCombo cboType;
    private Text txtValue;
    private CodeViewerWidget txtFormula;
    private Text txtType;
    private CodeViewerWidget txtResults;

    public FormulaPlaygroundWidget(Composite parent) {
        super(parent);

        // Falls back to a fresh empty state when reading the settings file gives null.
        formulaState = Dtils.firstNotNull(ws.readObjectIgnoreErrors(ws.getFormulaPlaygroundSettingsFile(), FormulaPlaygroundState.class),
                new FormulaPlaygroundState());
        createToolbar();

        createControls();
    }

    private void createControls() {

        Composite container = new Composite(this, SWT.NONE);
        container.setLayout(new GridLayout(3, false));

        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblField = new Label(container, SWT.NONE);
        lblField.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblField.setText("Input Field");

        txtField = new Text(container, SWT.BORDER);
        GridData gd_txtField = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_txtField.widthHint = 167;
        txtField.setLayoutData(gd_txtField);
        // Every input control re-runs evaluate on each change, so the output follows every edit.
        txtField.addModifyListener(e -> evaluate());

        new Label(container, SWT.NONE);

        Label lblType = new Label(container, SWT.NONE);
        lblType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblType.setText("Input Type");

        // Keys and labels are the same type codes, and "string" is the default.
        cboType = new KeyValueCombo(container, Dtils.mapOf("string", "string", "boolean", "boolean", "int", "int", "double", "double", "date", "date", "datetime", "datetime"), "string");
        cboType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        cboType.addModifyListener(e -> evaluate());

        new Label(container, SWT.NONE);

        Label lblValue = new Label(container, SWT.NONE);
        lblValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblValue.setText("Input Value");

        txtValue = new Text(container, SWT.BORDER);
        txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        txtValue.setFont(Utils.getDialogTextFont());
        txtValue.addModifyListener(e -> evaluate());

        Label lblFormula = new Label(container, SWT.NONE);
        lblFormula.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblFormula.setText("Formula");

        txtFormula = new CodeViewerWidget(container, true, false, false, CodeLanguage.java);
        txtFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        txtFormula.addModifyListener(e -> evaluate());

        Label lblResultType = new Label(container, SWT.NONE);
        lblResultType.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblResultType.setText("Output Type");

        txtType = new Text(container, SWT.READ_ONLY | SWT.BORDER);
        txtType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        txtType.setFont(Utils.getDialogTextFont());

        new Label(container, SWT.NONE);

        Label lblResult = new Label(container, SWT.NONE);
        lblResult.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblResult.setText("Output Value");

        txtResults = new CodeViewerWidget(container, true, true, false, null);
        txtResults.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        txtResults.setFont(Utils.getDialogTextFont());

        syncModelToUI();
        // Runs once after the controls are filled, so the output pane shows the loaded formula's
        // result from the start.
        evaluate();
    }

    private void syncModelToUI() {
        txtField.setText(Dtils.emptyIfNull(formulaState.getField()));
        cboType.setText(Dtils.firstNotBlank(formulaState.getType(), "string"));
        txtValue.setText(Dtils.emptyIfNull(formulaState.getValue()));
        // The formula is set last. Until then it is blank, so any evaluate fired by the earlier
        // setText calls returns early without copying the half-filled controls back over the
        // state.
        txtFormula.setText(CodeLanguage.java, formulaState.getFormula());
    }

    private void syncUIToModel() {
        formulaState.setField(txtField.getText());
        formulaState.setType(cboType.getText());
        formulaState.setValue(txtValue.getText());
        formulaState.setFormula(txtFormula.getText());
    }

    private void createToolbar() {
        RfeToolBar tb = new RfeToolBar(this);
        tb.buttonHelp(() -> Utils.openUrl(Urls.INSTANCE.getHelpFormulas()));
    }

    private void evaluate() {
        // A blank formula clears the outputs and returns before syncUIToModel, so the state keeps
        // its previous values.
        if (Dtils.isBlank(txtFormula.getText())) {
            txtResults.setText("");
            txtResults.setBackground(null);
            txtType.setText("");
            return;
        }

        syncUIToModel();

        try {
            // A case-insensitive map lets the formula find fields regardless of case. The input
            // field goes in after the saved entries, so it replaces an entry with the same name.
            Map<String, Object> record = Dtils.newMapIgnoreCase();
            record.putAll(getRecord());

            if (Dtils.isNotBlank(txtField.getText())) {
                // The record gets the raw text, while getValue passes the value converted to the
                // chosen type as a separate argument.
                record.put(txtField.getText(), txtValue.getText());
            }

            FormulaServiceImpl impl = new FormulaServiceImpl();
            Object object = impl.evaluate(txtFormula.getText(), record, new Field(txtField.getText(), getFieldType()), getValue());

            // A null result shows the text "null" and leaves the type box empty.
            txtResults.setText(object == null ? "null" : TypeUtils.toString(object));
            txtResults.setBackground(UIResources.getColor("#fcfff5"));
            txtType.setText(object == null ? "" : getFieldType(object));
        } catch (Throwable e) {
            txtResults.setText(e.getClass().getSimpleName() + (Dtils.isBlank(e.getMessage()) ? "" : " - " + e.getMessage()));
            txtResults.setBackground(UIResources.getColor("#fff6f6"));
            txtType.setText("");
        }

    }

    /**
     * Called from FormulaPlaygroundWidgetInput.preDispose; it saves the state as evaluate last
     * copied it.
     */
    void saveModel() {
        ws.saveObject(ws.getFormulaPlaygroundSettingsFile(), formulaState);
    }

    private Map<String, Object> getRecord() {
        if (this.record == null) {
            this.record = new HashMap<>();
            // Entries with blank names are skipped, and a repeated name keeps the value of its
            // last entry.
            formulaState.getEntries().stream().filter(entry -> Dtils.isNotBlank(entry.getName())).forEach(entry -> record.put(entry.getName(), entry.getValue()));
        }

        return this.record;
    }

    private FieldType getFieldType() {
        // An empty combo defaults to string.
        return FieldType.fromCode(Dtils.firstNotBlank(cboType.getText(), "string"));
    }

    /**
     * Maps the result's class to a type code, checked in this order. A Long also reports "int", a
     * Collection reports "list", and any other class, such as Float or String, falls back to
     * "string".
     */
    private String getFieldType(Object resp) {
        if (resp instanceof Collection) {
            return "list";
        }

        if (resp instanceof Boolean) {
            return FieldType.boolean_.getCode();
        }

        if (resp instanceof Integer || resp instanceof Long) {
            return FieldType.int_.getCode();
        }

        if (resp instanceof Double) {
            return FieldType.double_.getCode();
        }

        if (resp instanceof LocalDate) {
            return FieldType.date.getCode();
        }

        if (resp instanceof ZonedDateTime) {
            return FieldType.datetime.getCode();
        }

        return FieldType.string.getCode();
    }

    private Object getValue() {
        FieldType type = getFieldType();
        // Empty text becomes null before conversion; the string type returns the text unchanged.
        Object value = (Object) Dtils.nullIfEmpty(txtValue.getText());

        if (type == FieldType.boolean_) {
            value = TypeUtils.toBoolean(value);
        } else if (type == FieldType.int_) {
            value = TypeUtils.toInteger(value);
        } else if (type == FieldType.double_) {
            value = TypeUtils.toDouble(value);
        } else if (type == FieldType.date) {
            value = TypeUtils.toDate(value);
        } else if (type == FieldType.datetime) {
            value = TypeUtils.toDateTime(value);
        }

        return value;
    }
}
