/*
 * Edits one DataloadMappingEntry in place in a dialog, with input field details on the left,
 * output field details on the right and the default and transform formulas underneath.
 * createDialogArea builds the widgets and then copies the entry into them. Only okPressed copies
 * the widgets back, so Cancel leaves the entry as it was. The same MappingFieldDetailsWidget class
 * serves both sides, told apart by StepSourceMode, and each side offers names from its own field
 * list.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MappingAdvancedMappingEditor extends RfeTitleAreaDialog {

	/**
	 * okPressed changes this object directly rather than a copy, so the caller sees the edits in
	 * the entry it passed in.
	 */
	private DataloadMappingEntry entry;
	private MappingFieldDetailsWidget inputField;
	private MappingFieldDetailsWidget outputField;
	private MappingFormulaEditorWidget defaultFormula;
	private MappingFormulaEditorWidget transformFormula;
	
	/**
	 * Name lists offered in the field combos: inputFields goes to the input side and outputFields
	 * to the output side.
	 */
	private List<Field> outputFields;
	private List<Field> inputFields;

	public MappingAdvancedMappingEditor(Shell parentShell, DataloadMappingEntry entry, List<Field> inputFields,
			List<Field> outputFields) {
		super(parentShell, "MappingAdvancedMappingEditor", true);
		this.entry = entry;
		this.inputFields = inputFields;
		this.outputFields = outputFields;
		setHelpAvailable(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Edit advanced mapping properties. If you need help understanding the feature, please click on help button below");
		setTitle("Advanced Mapping Editor");

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Two columns put the input and output groups side by side.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group grpInputField = new Group(container, SWT.NONE);
		GridLayout gl_grpInputField = new GridLayout(1, false);
		gl_grpInputField.marginWidth = 0;
		gl_grpInputField.marginHeight = 0;
		grpInputField.setLayout(gl_grpInputField);
		grpInputField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpInputField.setText("Input");

		inputField = new MappingFieldDetailsWidget(grpInputField, "Parse Patterns");
		// Replaces the fill-both layout data the widget sets on itself, so it keeps its preferred
		// height and sits at the top of its group.
		inputField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		Group grpOutputField = new Group(container, SWT.NONE);
		GridLayout gl_grpOutputField = new GridLayout(1, false);
		gl_grpOutputField.marginHeight = 0;
		gl_grpOutputField.marginWidth = 0;
		grpOutputField.setLayout(gl_grpOutputField);
		grpOutputField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpOutputField.setText("Output");

		outputField = new MappingFieldDetailsWidget(grpOutputField, "Format Patterns");
		outputField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		Group grpFormulas = new Group(container, SWT.NONE);
		GridLayout gl_grpFormulas = new GridLayout(2, false);
		gl_grpFormulas.marginHeight = 0;
		gl_grpFormulas.marginWidth = 0;
		grpFormulas.setLayout(gl_grpFormulas);
		// Spans both columns and grabs spare height, so the formulas take the room left over when
		// the dialog grows.
		grpFormulas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		grpFormulas.setText("Formulas");
		
		Label lblDefaultFormula = new Label(grpFormulas, SWT.NONE);
		lblDefaultFormula.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblDefaultFormula.setText("Default");
		
		defaultFormula = new MappingFormulaEditorWidget(grpFormulas, SWT.NONE);
		defaultFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label lblTransformFormula = new Label(grpFormulas, SWT.NONE);
		lblTransformFormula.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblTransformFormula.setText("Transform");
		
		transformFormula = new MappingFormulaEditorWidget(grpFormulas, SWT.NONE);
		transformFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				
		// Must run after every widget above exists, since it writes straight into them.
		syncModelToUi();
		return area;
	}

	private void syncModelToUi() {
		inputField.setInput(entry, StepSourceMode.input, inputFields);
		outputField.setInput(entry, StepSourceMode.output, outputFields);
		defaultFormula.setText(entry.getDefault_formula());
		transformFormula.setText(entry.getTransform_formula());
	}

	@Override
	protected void okPressed() {
		// Each side writes only its own input or output properties, chosen by the mode given in
		// setInput.
		inputField.syncUIToModel();
		outputField.syncUIToModel();
		
		entry.setDefault_formula(defaultFormula.getText());
		entry.setTransform_formula(transformFormula.getText());
		
		// Closing comes last so the entry is fully updated before the caller reads it.
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Starting size in pixels, 800 wide and 600 high.
		return new Point(800, 600);
	}
}
