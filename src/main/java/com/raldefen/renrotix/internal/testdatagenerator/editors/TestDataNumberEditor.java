/*
 * Edits the number settings of a TestDataProps with the same three modes as the date editor:
 * random range, fixed value, or list of values. It also has a decimal-places field, stored as text
 * under the "scale" key. The constructor builds the widgets and ends with syncModelToUI.
 * syncUIToModel writes the scale, then the mode and only that mode's values. Numbers are saved as
 * doubles converted by TypeUtils, with defaults for text that cannot be converted.
 */
package com.raldefen.renrotix.internal.testdatagenerator.editors;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TestDataNumberEditor extends Composite implements TestDataPropEditor {
	private Text txtMinValue;
	private Text txtMaxValue;
	private Text txtFixedValue;
	private TestDataProps props;
	private LongText txtList;
	private Button btnRandom;
	private Button btnFixed;
	private Button btnList;
	private Composite cmpMinMax;
	private Label lblDecimalPlaces;
	private Text txtScale;

	public TestDataNumberEditor(Composite parent, TestDataProps properties) {
		super(parent, SWT.NONE);
		this.props = properties;
		setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));
		setLayout(new GridLayout(2, false));
		
		lblDecimalPlaces = new Label(this, SWT.NONE);
		lblDecimalPlaces.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDecimalPlaces.setText("Decimal Places");
		
		txtScale = new Text(this, SWT.BORDER);
		txtScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnRandom = new Button(this, SWT.RADIO);
		btnRandom.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		btnRandom.setText("Random");
		
		cmpMinMax = new Composite(this, SWT.NONE);
		cmpMinMax.setLayout(new GridLayout(2, false));
		cmpMinMax.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMinValue = new Label(cmpMinMax, SWT.NONE);
		lblMinValue.setText("Min Value");
		
		txtMinValue = new Text(cmpMinMax, SWT.BORDER);
		txtMinValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMaxValue = new Label(cmpMinMax, SWT.NONE);
		lblMaxValue.setText("Max Value");
		
		txtMaxValue = new Text(cmpMinMax, SWT.BORDER);
		txtMaxValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnFixed = new Button(this, SWT.RADIO);
		btnFixed.setText("Fixed");
		
		txtFixedValue = new Text(this, SWT.BORDER);
		txtFixedValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnList = new Button(this, SWT.RADIO);
		btnList.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		btnList.setText("From Values");
		
		txtList = new LongText(this);
		txtList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		syncModelToUI();
	}

	public void syncModelToUI() {
		// Dtils.parseInt falls back to 2, so a missing or non-numeric "scale" shows as "2".
		// Appending "" turns the int into the text the field needs.
		txtScale.setText(Dtils.parseInt(props.get("scale"), 2) + "");
		// Fixed is checked before list, so random is shown whenever neither mode flag is set.
		if(props.isModeFixed()) {
		 	btnFixed.setSelection(true);
		 	// emptyIfNull keeps a missing fixed value from reaching setText as null.
		 	txtFixedValue.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getFixedValue())));
		} else if(props.isModeList()) {
			btnList.setSelection(true);
			txtList.setText(Dtils.emptyIfNull(props.getListValues()));
		} else {
			btnRandom.setSelection(true);
			// Unlike the date editor, missing bounds show as empty fields here; the defaults are
			// applied only when saving.
			txtMinValue.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getMinValue())));
			txtMaxValue.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getMaxValue())));
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public void syncUIToModel() {
		// The scale is stored as a string. Text such as "abc" is saved as "2".
		props.set("scale", Dtils.parseInt(txtScale.getText(), 2) + "");
		if(btnFixed.getSelection()) {
			props.setModeFixed();
			// Fixed text that cannot be converted is saved as 0.0.
			props.setFixedValue(TypeUtils.toDouble(txtFixedValue.getText(), 0d));
		} else if(btnList.getSelection()) {
			props.setModeList();
			props.setListValues(txtList.getText());
		} else {
			props.setModeRandom();
			props.setMinValue(TypeUtils.toDouble(txtMinValue.getText(), 0d));
			// Both bounds default separately. With both fields empty, the saved range is 0.0 to
			// 1,000,000,000.0.
			props.setMaxValue(TypeUtils.toDouble(txtMaxValue.getText(), 1000000000d));
		}
	}
}
