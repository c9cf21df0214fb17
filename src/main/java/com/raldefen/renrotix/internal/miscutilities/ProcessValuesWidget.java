/*
 * Turns pasted lines of values into processed output, with option controls that mirror a
 * ConvertValuesSettings object stored as JSON in preferences. The constructor builds the controls,
 * then syncModelToUI copies the saved settings into them and loads the input. While that runs, the
 * syncing flag makes any listener-triggered convert return early. After that, each option or input
 * change calls convert, which copies the controls back into settings, saves them, and passes the
 * trimmed input and settings to MiscUtilitiesService.processValues in a background job. The result
 * and the line counts are written back to the widgets on the UI thread.
 */
package com.raldefen.renrotix.internal.miscutilities;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.miscutilities.model.ConvertValuesSettings;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ProcessValuesWidget extends RfeMarginComposite {
	/**
	 * Preference key for settings: read once when the field is initialised and written as JSON on
	 * every convert.
	 */
	private static final String Pref = "miscUtilities.convertValues.settings";

	private Connection conn;
	private Text txtSoqlPrefix;
	private Text txtValuesPerQuery;
	private Button btnTrim;
	private Button btnRemoveBlankLines;
	private Button btnExtractIds;
	private Combo cboSort;
	private Combo cboConvertId;
	private Button btnSplitSoqls;
	private Label lblSeparator;
	private SashForm sashForm;
	private CodeViewerWidget txtInput;
	private CodeViewerWidget txtOutput;

	/**
	 * Loaded at field init, before the constructor body. syncModelToUI at the end of the
	 * constructor overrides the defaults set on the controls below.
	 */
	private ConvertValuesSettings settings = Preferences.getJson(Pref, ConvertValuesSettings.class);
	private Button btnDedupe;
	private Button btnStartsWith;
	private Text txtStartsWith;
	private Button btnEndsWith;
	private Text txtEndsWith;
	private Label lblOutput;
	private Composite compOutput;
	private Label lblInput;
	private Composite compInput;
	/**
	 * Read again on every syncModelToUI call, so calling that public method later reloads this
	 * text (or the clipboard) and replaces whatever the user has typed.
	 */
	private String inputString;
	/**
	 * True only while syncModelToUI is writing settings into controls. Text.setText fires modify
	 * listeners, so without this flag convert would read half-applied controls back into settings
	 * and save them.
	 */
	private boolean syncing;

	/**
	 * inputString may be null or blank, in which case the clipboard text is used as input instead.
	 */
	public ProcessValuesWidget(Composite parent, Connection conn, String inputString) {
		super(parent);
		this.conn = conn;
		this.inputString = inputString;

		setLayout(new GridLayout(1, false));

		Composite compOptions = new Composite(this, SWT.NONE);
		compOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Controls fill the six columns left to right. Row one holds Dedupe, Remove Blank Lines,
		// Trim, the sort combo, Extract Ids and the convert combo. Row two holds the starts-with
		// check and text, the ends-with check and text, and two spacer labels.
		compOptions.setLayout(new GridLayout(6, false));

		btnDedupe = new Button(compOptions, SWT.CHECK);
		// These initial states show only until syncModelToUI applies the saved settings.
		btnDedupe.setSelection(true);
		btnDedupe.setText("Dedupe");
		btnDedupe.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		btnRemoveBlankLines = new Button(compOptions, SWT.CHECK);
		btnRemoveBlankLines.setSelection(true);
		btnRemoveBlankLines.setText("Remove Blank Lines");
		btnRemoveBlankLines.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		btnTrim = new Button(compOptions, SWT.CHECK);
		btnTrim.setSelection(true);
		btnTrim.setText("Trim");
		btnTrim.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		cboSort = new Combo(compOptions, SWT.READ_ONLY);
		// MiscUtilitiesService matches these item texts ignoring case ("Asc", "Convert to 18"), so
		// renaming an item turns that option off.
		cboSort.setItems(new String[] { "--Sort--", "Asc", "Desc" });
		cboSort.setText("--Sort--");
		cboSort.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		btnExtractIds = new Button(compOptions, SWT.CHECK);
		btnExtractIds.setText("Extract Ids");
		btnExtractIds.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		cboConvertId = new Combo(compOptions, SWT.READ_ONLY);
		cboConvertId.setItems(new String[] { "--Convert Id--", "Convert to 18", "Convert to 15" });
		cboConvertId.setText("--Convert Id--");
		cboConvertId.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		btnStartsWith = new Button(compOptions, SWT.CHECK);
		btnStartsWith.setText("Lines Starts With");
		btnStartsWith.setSelection(false);
		btnStartsWith.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		txtStartsWith = new Text(compOptions, SWT.BORDER);
		GridData gd_txtStartsWith = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtStartsWith.widthHint = 118;
		txtStartsWith.setLayoutData(gd_txtStartsWith);
		// Text modify listeners run convert on every keystroke, and each run saves settings and
		// starts a new job.
		txtStartsWith.addModifyListener(Utils.newModifyListener(e -> convert()));

		btnEndsWith = new Button(compOptions, SWT.CHECK);
		btnEndsWith.setText("Lines Ends With");
		btnEndsWith.setSelection(false);
		btnEndsWith.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		txtEndsWith = new Text(compOptions, SWT.BORDER);
		txtEndsWith.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		txtEndsWith.addModifyListener(Utils.newModifyListener(e -> convert()));
		// Two empty labels fill the 6-column grid so "Format for Query" starts the third row.
		new Label(compOptions, SWT.NONE);
		new Label(compOptions, SWT.NONE);

		btnSplitSoqls = new Button(compOptions, SWT.CHECK);
		btnSplitSoqls.setText("Format for Query");
		btnSplitSoqls.addSelectionListener(Utils.newSelectionListener(e -> convert()));

		Label lblValuesPerQuery = new Label(compOptions, SWT.NONE);
		lblValuesPerQuery.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblValuesPerQuery.setText("Values Per Query");

		txtValuesPerQuery = new Text(compOptions, SWT.BORDER);
		GridData gd_txtValuesPerQuery = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtValuesPerQuery.widthHint = 60;
		txtValuesPerQuery.setLayoutData(gd_txtValuesPerQuery);
		// Text that does not parse leaves valuesPerQuery at the fallback in settings, but the
		// field keeps showing what was typed.
		txtValuesPerQuery.addModifyListener(Utils.newModifyListener(e -> convert()));

		Label lblSoqlPrefix = new Label(compOptions, SWT.NONE);
		lblSoqlPrefix.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblSoqlPrefix.setText("Query Prefix");

		txtSoqlPrefix = new Text(compOptions, SWT.BORDER);
		txtSoqlPrefix.setToolTipText("Enter soql prefix that should be used to generate soqls");
		// Spanning two columns makes the third row 1+1+1+1+2 = 6 cells, matching the grid.
		txtSoqlPrefix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		txtSoqlPrefix.addModifyListener(Utils.newModifyListener(e -> convert()));

		lblSeparator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		sashForm = new SashForm(this, SWT.NONE);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		compInput = new Composite(sashForm, SWT.NONE);
		compInput.setLayout(new GridLayout(1, false));

		lblInput = new Label(compInput, SWT.NONE);
		lblInput.setText("Input");
		txtInput = new CodeViewerWidget(compInput);
		// Only the input has a modify listener. Writing results into txtOutput therefore never
		// triggers another convert.
		txtInput.addModifyListener(e -> convert());

		compOutput = new Composite(sashForm, SWT.NONE);
		compOutput.setLayout(new GridLayout(1, false));

		lblOutput = new Label(compOutput, SWT.NONE);
		// Replaced with a line count on every convert.
		lblOutput.setText("Output2");

		txtOutput = new CodeViewerWidget(compOutput);

		// Input and output panes start at equal widths.
		sashForm.setWeights(new int[] { 1, 1 });

		// Must come after every control is created, because syncModelToUI and convert touch all of
		// them.
		syncModelToUI();
	}

	/**
	 * Null strings in settings are shown as empty text. Booleans and valuesPerQuery are written as
	 * they are.
	 */
	public void syncModelToUI() {
		syncing = true;
		cboConvertId.setText(Dtils.emptyIfNull(settings.convertIds));
		btnDedupe.setSelection(settings.dedupe);
		btnExtractIds.setSelection(settings.extractIds);
		btnRemoveBlankLines.setSelection(settings.removeBlankLines);
		cboSort.setText(Dtils.emptyIfNull(settings.sort));
		btnTrim.setSelection(settings.trim);
		btnSplitSoqls.setSelection(settings.formatForQuery);

		txtSoqlPrefix.setText(Dtils.emptyIfNull(settings.queryPrefix));
		// Written as text and read back by syncUIToModel, which falls back to 100 on empty or
		// non-numeric text.
		txtValuesPerQuery.setText("" + settings.valuesPerQuery);

		btnStartsWith.setSelection(settings.statsWith);
		txtStartsWith.setText(Dtils.emptyIfNull(settings.statsWithText));

		btnEndsWith.setSelection(settings.endsWith);
		txtEndsWith.setText(Dtils.emptyIfNull(settings.endsWithText));
		syncing = false;

		// Input comes from the passed string if not blank, then the clipboard, else empty.
		txtInput.setText(Dtils.firstNotBlank(this.inputString, Utils.getClipboardText(), ""));

		// Runs once syncing is cleared, so the output reflects the loaded settings and input, and
		// the settings are saved back straight away.
		convert();
	}

	/**
	 * Overwrites the shared settings object in place from the current control states. convert
	 * relies on this object being up to date before it saves it and passes it to the job.
	 */
	public void syncUIToModel() {
		settings.convertIds = cboConvertId.getText();
		settings.dedupe = btnDedupe.getSelection();
		settings.extractIds = btnExtractIds.getSelection();
		settings.removeBlankLines = btnRemoveBlankLines.getSelection();
		settings.sort = cboSort.getText();
		settings.trim = btnTrim.getSelection();
		settings.formatForQuery = btnSplitSoqls.getSelection();

		settings.queryPrefix = txtSoqlPrefix.getText();
		// For example, "25" gives 25, while "abc" or "" gives 100.
		settings.valuesPerQuery = Dtils.parseInt(txtValuesPerQuery.getText(), 100);

		settings.statsWith = btnStartsWith.getSelection();
		settings.statsWithText = txtStartsWith.getText();

		settings.endsWith = btnEndsWith.getSelection();
		settings.endsWithText = txtEndsWith.getText();
	}

	/**
	 * Every control change saves all settings to preferences before converting.
	 */
	private void convert() {
		if (syncing) {
			return;
		}
		// Reading the controls before saving keeps the stored JSON identical to what is on screen.
		syncUIToModel();
		Preferences.setJson(Pref, settings);

		// Input is trimmed, so leading and trailing blank lines are neither processed nor counted.
		String input = txtInput.getText().trim();

		// Processing runs in a job. Widgets are only touched inside syncExec.
		Utils.runInJob("Converting Values...", monitor -> {
			// The result is trimmed, so an empty result becomes "" and the output pane then holds
			// only a newline.
			String output = MiscUtilitiesService.instance.processValues(input, settings).trim();
			Utils.syncExec(() -> {
				// A newline is added back after the trim so the output ends with a line break.
				txtOutput.setText(output + "\n");
				// Blank output counts as 0, because splitting "" yields one element. For example,
				// "a\nb" counts as 2.
				lblOutput.setText("Output (" + (Dtils.isBlank(output) ? 0 : output.split("\n").length) + " lines)");
				// Re-lays the composite without cached sizes so the label grows to fit its new
				// text, for example "Output (12 lines)".
				compOutput.layout(true);

				// Blank lines inside the input are counted: "a\n\nb" counts as 3.
				lblInput.setText("Input (" + (Dtils.isBlank(input) ? 0 : input.split("\n").length) + " lines)");
				compInput.layout(true);
			});
		});
	}
}
