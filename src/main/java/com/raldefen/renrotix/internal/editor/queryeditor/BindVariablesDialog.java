/*
 * Dialog that asks for a value for each bind variable, with one editable combo per variable filled
 * with values entered earlier. Past values live in a static map keyed by variable name, so every
 * instance of the dialog shares them for as long as the class is loaded. createDialogArea builds a
 * combo per variable and indexes it by name. okPressed reads each combo's text, rejects any empty
 * one, rebuilds the variable list and records the values in the history, after which getVariables
 * returns that list.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.renrotix.ui.model.BindVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BindVariablesDialog extends Dialog {
    /**
     * Value history per variable name. Each set uses the case-insensitive ordering from createSet,
     * so a value is stored once whatever its letter case.
     */
    private static Map<String, Set<BindVariable>> prevValues = new HashMap<>();

    /**
     * Holds the list given to the constructor until OK succeeds, and afterwards the list rebuilt
     * from the combos.
     */
    private List<BindVariable> variables;
    /**
     * Combos keyed by variable name. Two variables with the same name share one entry, and the
     * later combo replaces the earlier, so only one value per name comes back.
     */
    private Map<String, ComboViewer> viewers = new HashMap<>();

    public BindVariablesDialog(Shell parentShell, List<BindVariable> variables) {
        super(parentShell);
        this.variables = variables;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Specify the Variable Values");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(2, false));

        for (BindVariable bindVariable : variables) {
            Label lblVariableName = new Label(container, SWT.NONE);
            lblVariableName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            lblVariableName.setText(bindVariable.getName());

            // SWT.NONE gives an editable combo, so the user can type a new value as well as pick a
            // past one.
            Combo combo = new Combo(container, SWT.NONE);
            combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            ComboViewer viewer = new ComboViewer(combo);
            viewer.setContentProvider(new ArrayContentProvider());
            viewer.setLabelProvider(new LabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((BindVariable) element).getValue();
                }
            });
            // When history exists, the current value is added straight into that shared set.
            // Otherwise a fresh set is shown for this combo only, and okPressed is what stores a
            // set in prevValues.
            Set<BindVariable> set = prevValues.get(bindVariable.getName());
            if (set == null) {
                set = createSet();
            }
            // Empty or null current values are not offered as choices.
            if (StringUtils.isNotEmpty(bindVariable.getValue())) {
                set.add(bindVariable);
            }
            viewer.setInput(set);
            viewers.put(bindVariable.getName(), viewer);
        }

        return container;
    }

    /**
     * Create contents of the button bar.
     * 
     * @param parent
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
    protected Point getInitialSize() {
        // Height grows 30 pixels per variable on an 80-pixel base, so three variables give 274 by
        // 170.
        return new Point(274, 80 + variables.size() * 30);
    }

    @Override
    protected void okPressed() {
        variables = new ArrayList<>();
        // Iterates a HashMap's keys, so the rebuilt list follows hash order rather than the order
        // of the original list.
        for (String key : viewers.keySet()) {
            // Stops at the first empty combo and returns without calling super.okPressed, so the
            // dialog stays open with focus on that combo.
            if (StringUtils.isEmpty(viewers.get(key).getCombo().getText())) {
                MessageDialog.openError(getParentShell(), "Variable Value",
                        "Please specify a value for varialbe " + key);
                viewers.get(key).getCombo().setFocus();
                return;
            }
            variables.add(new BindVariable(key, viewers.get(key).getCombo().getText()));
        }

        // Runs only once every value is present. Each entered value joins that name's history, and
        // the set's comparator drops a repeat.
        for (BindVariable variable : variables) {
            Set<BindVariable> set = prevValues.get(variable.getName());
            if (set == null) {
                set = createSet();
                prevValues.put(variable.getName(), set);
            }
            set.add(variable);
        }
        super.okPressed();
    }

    private Set<BindVariable> createSet() {
        // Orders by name followed by value, ignoring case. For a variable named id, the values X1
        // and x1 both compare as idx1, so the second is not added, and the combo lists values in
        // ascending order.
        return new TreeSet<>((o1, o2) -> (o1.getName() + o1.getValue())
                .compareToIgnoreCase(o2.getName() + o2.getValue()));
    }

    public List<BindVariable> getVariables() {
        return variables;
    }
}
