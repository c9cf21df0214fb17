/*
 * Edits the date settings of a TestDataProps in one of three modes: a random range, a fixed date,
 * or a list of values, plus an output format. The constructor builds the widgets and then calls
 * syncModelToUI, so props must already be assigned by then. syncModelToUI selects the radio for
 * the stored mode and fills only that mode's fields. syncUIToModel reads the selected radio back
 * and writes the mode and only that mode's values. Dates pass through normalizeDate in both
 * directions, so text that cannot be converted is replaced by the matching default.
 */
package com.raldefen.renrotix.internal.testdatagenerator.editors;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProps;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class TestDataDateEditor extends Composite implements TestDataPropEditor {

	/**
	 * These three defaults are what normalizeDate returns when a stored or typed value is missing
	 * or cannot be converted.
	 */
	private static final String FIXED_DATE = "2000-01-01";
	private static final String MIN_DATE = "1975-01-01";
	private static final String MAX_DATE = "2100-12-31";
	private TestDataProps props;
	private Text txtMinValue;
	private Text txtMaxValue;
	private Text txtFixedValue;
	private LongText txtList;
	private Button btnRandom;
	private Button btnFixed;
	private Button btnList;
	private Composite cmpMinMax;
	/**
	 * Shows the accepted input format as hint text, given the widget background colour.
	 */
	private LongText txtEnterTheDate;
	private Combo cboOutputFormat;
	private Link link;
	
	public TestDataDateEditor(Composite parent, TestDataProps props) {
		super(parent, SWT.NONE);
		this.props = props;
		setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));
		setLayout(new GridLayout(2, false));
		
		txtEnterTheDate = new LongText(this);
		txtEnterTheDate.setText("Enter the date in one of the following formats: [yyyy-MM-dd]. Other formats will result in an error.");
		txtEnterTheDate.setBackground(UIResources.getColorWidgetBg());
		GridData gd_txtEnterTheDate = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_txtEnterTheDate.heightHint = 48;
		txtEnterTheDate.setLayoutData(gd_txtEnterTheDate);
		
		link = new Link(this, SWT.NONE);
		link.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				Utils.openUrl("https://docs.oracle.com/javase/8/docs/api/java/time/format/DateTimeFormatter.html");
			}
		});
		link.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		link.setText("<a>Output Format</a>");
		
		// A combo created with SWT.NONE is editable, so the user may type a pattern of their own
		// besides picking one of the four presets.
		cboOutputFormat = new Combo(this, SWT.NONE);
		cboOutputFormat.setItems(new String[] { "ISO Date Time", "ISO Date", "yyyy-MM-dd", "yyyy/MM/dd" });
		cboOutputFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnRandom = new Button(this, SWT.RADIO);
		btnRandom.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		btnRandom.setText("Random");
		
		// Nests the min and max rows in a two-column grid so both fit into the single cell to the
		// right of the Random radio.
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
		
		txtList = new LongText(this, false);
		txtList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Runs last because it writes into widgets that are created above.
		syncModelToUI();
	}

	public void syncModelToUI() {
		// A blank stored format is shown as "ISO Date".
		cboOutputFormat.setText(Dtils.firstNotBlank(props.getOutputFormat(), "ISO Date"));
		// Fixed is checked before list, so random is the fallback whenever neither mode flag is
		// set.
		if(props.isModeFixed()) {
		 	btnFixed.setSelection(true);
		 	txtFixedValue.setText(Dtils.emptyIfNull(normalizeDate(props.getFixedValue(), FIXED_DATE)));
		} else if(props.isModeList()) {
			btnList.setSelection(true);
			txtList.setText(Dtils.emptyIfNull(props.getListValues()));
		} else {
			btnRandom.setSelection(true);
			// Empty or unconvertible stored bounds show as 1975-01-01 and 2100-12-31.
			txtMinValue.setText(normalizeDate(props.getMinValue(), MIN_DATE));
			txtMaxValue.setText(normalizeDate(props.getMaxValue(), MAX_DATE));
		}
	}
	
	/**
	 * Converts the value to a date with TypeUtils.toDate and back to text with TypeUtils.toString.
	 * If that yields null or throws anything, defaultValue is returned instead. For example, with
	 * the fixed default, input that cannot be converted comes back as "2000-01-01".
	 */
	private String normalizeDate(Object value, String defaultValue) {
		try {
			String parsedValue = TypeUtils.toString(TypeUtils.toDate(value));
			if(parsedValue != null) {
				return parsedValue;
			}
			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public void syncUIToModel() {
		// A blank combo is saved as "yyyy-MM-dd", not as the "ISO Date" shown on load.
		props.setOutputFormat(Dtils.firstNotBlank(cboOutputFormat.getText(), "yyyy-MM-dd"));
		// All three radios share this composite as parent, so SWT lets only one be selected. If
		// none is selected, the else branch saves random mode.
		if(btnFixed.getSelection()) {
			props.setModeFixed();
			props.setFixedValue(normalizeDate(txtFixedValue.getText(), FIXED_DATE));
		} else if(btnList.getSelection()) {
			props.setModeList();
			props.setListValues(txtList.getText());
		} else {
			props.setModeRandom();
			// Empty min and max fields are saved as 1975-01-01 and 2100-12-31 through
			// normalizeDate.
			props.setMinValue(normalizeDate(txtMinValue.getText(), MIN_DATE));
			props.setMaxValue(normalizeDate(txtMaxValue.getText(), MAX_DATE));
		}
	}
}
