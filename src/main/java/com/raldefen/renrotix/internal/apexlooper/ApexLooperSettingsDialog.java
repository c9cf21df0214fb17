/*
 * Edits an ApexLooperSettings object in a dialog. createDialogArea builds a two-column grid of
 * label and control pairs and then fills the controls from the model through syncModelToUi.
 * Pressing OK runs validate, and only if that passes does syncUiToModel write every control back
 * into the same settings instance the caller passed in, which the caller then reads through
 * getSettings. Notification settings are edited in a nested dialog and written to the model as
 * soon as that dialog is confirmed. Numeric text fields are parsed with fallback values, so blank
 * or non-numeric input never stops the dialog from closing.
 */
package com.raldefen.renrotix.internal.apexlooper;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.apexlooper.model.ApexLooperSettings;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.NotificationsDialog;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.common.widgets.RfeTextFixedWidth;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ApexLooperSettingsDialog extends RfeTitleAreaDialog {
	/**
	 * The model is changed in place rather than copied, so the caller's object holds the edits
	 * after OK.
	 */
	private ApexLooperSettings settings;
	
	private PathPicker inputFile;
	private RfeText txtTimes;
	private Button chkSaveLogs;
	private PathPicker logsDir;
	private RfeText txtInitialDelay;
	private Button chkClearConsole;
	private Button chkContinueOnError;
	private DelayWidget delayWidget;
	private Button chkCaptureHistory;
	private RfeTextFixedWidth txtAttempts;

	public ApexLooperSettingsDialog(Shell parentShell, ApexLooperSettings settings) {
		super(parentShell, ApexLooperSettingsDialog.class.getCanonicalName(), true);
		this.settings = settings;
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Apex Looper Settings");
		
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		new RfeLabel(container, "Input File", "Select the input file which you want to feed into script for each execution. If you have no input file, then leave this blank");
		
		inputFile = new PathPicker(container, new PathPickerOptions().setType(PathType.file).setMode(PathMode.open));
		inputFile.setLayoutData(Utils.newGridDataFillingHorizontal());
		
		new RfeLabel(container, "Loop Count", 
				"Number of times to run the script. "
				+ "If you specify input file, then you can leave this field empty and in that case, script will be run as many times as lines in the file");
		
		txtTimes = new RfeText(container).setWidth(150);
		
		new RfeLabel(container, "Before Run Delay (ms)", "Number of milliseconds to wait before starting the first execution. You can use this to start execution sometime later.");
		txtInitialDelay = new RfeText(container).setWidth(150);
		
		new RfeLabel(container, "Between Runs Delay (ms)", "Delay to apply between runs");
		delayWidget = new DelayWidget(container);
		
		new RfeLabel(container, "Retry Attempts", 
	    		"If there is any network or apex error, Looper will attempt to retry that execution this many times with delay of 5s between each attempt. "
	    		+ "If this value is <= 0, then errors will not be retried.");
	    txtAttempts = new RfeTextFixedWidth(container);
	    
	    new RfeLabel(container, "Continue with next Loop on Error", 
	    		"If checked, Looper will continue with next loop if current loop will error out for any reason. "
	    		+ "If you have retry attempts specified, then this is applicable if error persists after those many attempts.");
	    chkContinueOnError = new Button(container, SWT.CHECK);
		
	    new RfeLabel(container, "Notification Settings", "Set notification settings");
	    Button btnEditSettings = new Button(container, SWT.NONE);
	    btnEditSettings.setText("Edit Notification Settings");
	    btnEditSettings.addSelectionListener(Utils.newSelectionListener(val -> editNotificationSettings()));
	    
		new RfeLabel(container, "Clear Output between Loops", "If checked, the console log will be cleared of any previous output text before executing each run.");
		chkClearConsole = new Button(container, SWT.CHECK);
		
		new RfeLabel(container, "Save Logs", "If checked, debug logs will be saved to below specified dir");
		chkSaveLogs = new Button(container, SWT.CHECK);
		
		new RfeLabel(container, "Logs Dir", "The dir where to save the execution logs");
		logsDir = new PathPicker(container, new PathPickerOptions().setMode(PathMode.open)
				.setType(PathType.folder));
		logsDir.setLayoutData(Utils.newGridDataFillingHorizontal());
		
		
		new RfeLabel(container, "Capture Execution History", 
				"If checked, executed script will be added to the Execution History. "
				+ "Note that if you are using Input Variables, this may add lots of entries to Execution History so you might want to disable in those cases.");
		chkCaptureHistory = new Button(container, SWT.CHECK);
		
		
		// Must run after every control above exists, because it writes into all of them.
		syncModelToUi();

		return area;
	}
	
	/**
	 * The result is stored on the model as soon as the nested dialog returns OK. It stays there
	 * even if this dialog is later cancelled, because syncUiToModel does not touch notification
	 * settings.
	 */
	private void editNotificationSettings() {
		NotificationsDialog dialog = new NotificationsDialog(Utils.getMainShell(), 
				"Apex Looper Notification Settings", null, this.settings.getNotificationSettings());
		if(Utils.isOk(dialog.open()))
			this.settings.setNotificationSettings(dialog.getNotificationSettings());
	}

	private void syncModelToUi() {
		inputFile.setPath(this.settings.getInputFile());
		// A count of zero or less is shown as a blank field. On save, blank parses back to -1, so
		// a stored 0 comes back as -1 after OK.
		txtTimes.setText(this.settings.getLoopCount() <= 0 ? "" : this.settings.getLoopCount()+"");
		// Unlike the loop count, the before-run delay is always shown as a number, including 0.
		txtInitialDelay.setText(this.settings.getBeforeRunDelay()+"");
		delayWidget.setSettings(this.settings.getBetweenRunDelaySettings());
		chkSaveLogs.setSelection(this.settings.isSaveLogs());
		chkClearConsole.setSelection(this.settings.isClearConsole());
		chkContinueOnError.setSelection(this.settings.isContinueOnError());
		chkCaptureHistory.setSelection(this.settings.isCaptureHistory());
		txtAttempts.setText(String.valueOf(this.settings.getRetryAttempts()));
		logsDir.setPath(this.settings.getSaveLogsDir());
	}
	
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, 
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	public ApexLooperSettings getSettings() {
		return settings;
	}
	@Override
	protected void okPressed() {
		// If validation fails, the dialog stays open with its error message, and the model is not
		// changed, because syncing happens only afterwards.
		if (!validate())
			return;
		syncUiToModel();
		super.okPressed();
	}
	
	
	private void syncUiToModel() {
		settings.setInputFile(inputFile.getPath());
		// Blank or unparsable text falls back to 0 ms.
		settings.setBeforeRunDelay(Dtils.parseInt(txtInitialDelay.getText(), 0));
		// This asks the delay widget for its settings, which makes it parse its properties text at
		// this point.
		settings.setBetweenRunDelaySettings(delayWidget.getSettings());
		// Blank text becomes -1, which validate allows only when an input file is chosen. The
		// looper is then meant to run once per input line.
		settings.setLoopCount(Dtils.parseInt(txtTimes.getText(), -1));
		settings.setSaveLogs(chkSaveLogs.getSelection());
		settings.setClearConsole(chkClearConsole.getSelection());
		settings.setContinueOnError(chkContinueOnError.getSelection());
		settings.setSaveLogsDir(logsDir.getPath());
		settings.setCaptureHistory(chkCaptureHistory.getSelection());
		// Blank or unparsable text falls back to 1000 retry attempts.
		settings.setRetryAttempts(Dtils.parseInt(txtAttempts.getText(), 1000));
	}

	private boolean validate() {
		// An example: with no input file and an empty Loop Count, the error is shown and focus
		// moves to the count field. A chosen file with an empty count passes.
		if(inputFile.getPath() == null 
				&& Dtils.isBlank(txtTimes.getText())) {
			setErrorMessage("If there is no input file, then you must specify number of times to execute the script");
			txtTimes.setFocus();
			return false;
		}
		
		// Logs Dir is checked only while Save Logs is ticked. A leftover path with the box
		// unticked is still saved as is.
		if(chkSaveLogs.getSelection() && Dtils.isBlank(logsDir.getPath())) {
			setErrorMessage("Logs Dir is required when Save Logs options is checked.");
			logsDir.setFocus();
			return false;
		}
			
		return true;
	}
	
}
