/*
 * Lays out one filter row in a three-column grid: an editable field combo, an operator combo
 * preselected to equals, and a bordered value text box, with the field and value cells stretching
 * to fill the width.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CsvFilterEntry extends Composite {
	private Text txtValue;
	private Combo cboField;
	private Combo cboOperator;
	private CsvFilterEntry entry;
	private List<String> fields;

	public CsvFilterEntry(Composite parent, List<String> fields, CsvFilterEntry entry) {
		super(parent, SWT.NONE);	
		this.fields = fields;
		this.entry = entry;
		
		setLayout(new GridLayout(3, false));
		
		cboField = new Combo(this, SWT.NONE);		
		cboField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Operator keys are codes and values are the labels shown.
		cboOperator = new KeyValueCombo(this, getOperators(), "equals");
		cboOperator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		
		txtValue = new Text(this, SWT.BORDER);		
		txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}
	
	private Map<String, String> getOperators() {
		return Dtils.mapOf("equals", "Equals",
				"not_equals", "Not Equals",
				"contains", "Contains",
				"not_contains", "Not Contains");
	}

	/**
	 * Left empty so SWT allows this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

}
