/*
 * Edits one side of a mapping entry: a field name, a field type and a pipe-separated list of parse
 * or format patterns. setInput binds the widget to an entry and a StepSourceMode and fills the
 * controls from the matching input or output properties. syncUIToModel later writes the controls
 * back into those same properties. setInput must come first, since syncUIToModel reads the entry
 * and mode it stores.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MappingFieldDetailsWidget extends Composite {
	private Combo txtName;
	private Text txtFormats;
	private FieldTypeCombo fieldTypeCombo;
	/**
	 * Both are set by setInput and stay null until then; syncUIToModel uses them without a check.
	 */
	private DataloadMappingEntry entry;
	private StepSourceMode mode;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param patternLabel
	 */
	public MappingFieldDetailsWidget(Composite parent, String patternLabel) {
		super(parent, SWT.NONE);
		Composite composite = this;
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new GridLayout(2, false));

		Label lblInputField = new Label(composite, SWT.NONE);
		lblInputField.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		lblInputField.setText("Field");

		// SWT.NONE leaves the combo editable, so a name not in the list can still be typed.
		txtName = new Combo(this, SWT.NONE);

		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblInputType = new Label(composite, SWT.NONE);
		lblInputType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblInputType.setText("Type");

		// Starts with no value; setInput fills it later.
		fieldTypeCombo = new FieldTypeCombo(composite, null);
		fieldTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new RfeLabel(composite, patternLabel,
				"If you are dealing with number, date or datetimes, specify the pattern how that value needs to be parsed/formatted. You can enter multiple patterns separated by | (pipe) character.");
		txtFormats = new Text(composite, SWT.BORDER);
		txtFormats.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	public void setInput(DataloadMappingEntry entry, StepSourceMode mode, List<Field> fields) {
		this.entry = entry;
		this.mode = mode;
		// Items are replaced on each call, so a second call drops the names from the first.
		txtName.setItems(fields.stream().map(fld -> fld.getName()).toArray(String[]::new));
		// The mode decides which half of the entry is read; for example, output mode reads
		// output_field, output_type and output_formats.
		if (mode.isInput()) {
			txtName.setText(Dtils.emptyIfNull(entry.getInput_field()));
			// A missing type is passed on as null rather than as a code.
			fieldTypeCombo.setText(entry.getInput_type() == null ? null : entry.getInput_type().getCode());
			txtFormats.setText(Dtils.emptyIfNull(entry.getInput_formats()));
		} else {
			txtName.setText(Dtils.emptyIfNull(entry.getOutput_field()));
			fieldTypeCombo.setText(entry.getOutput_type() == null ? null : entry.getOutput_type().getCode());
			txtFormats.setText(Dtils.emptyIfNull(entry.getOutput_formats()));
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void syncUIToModel() {
		if (mode.isInput()) {
			entry.setInput_field(Dtils.nullIfEmpty(txtName.getText()));
			// A blank type box stores null; otherwise the text is turned back into a type through
			// SfdcFieldType.fromCode.
			entry.setInput_type(Dtils.isBlank(fieldTypeCombo.getText()) ? null : SfdcFieldType.fromCode(fieldTypeCombo.getText()));
			entry.setInput_formats(Dtils.nullIfEmpty(txtFormats.getText()));
		} else {
			entry.setOutput_field(Dtils.nullIfEmpty(txtName.getText()));
			entry.setOutput_type(Dtils.isBlank(fieldTypeCombo.getText()) ? null : SfdcFieldType.fromCode(fieldTypeCombo.getText()));
			entry.setOutput_formats(Dtils.nullIfEmpty(txtFormats.getText()));
		}
	}
}
