/*
 * Asks the user for one or more debug log files plus parsing options and exposes the choice after
 * the dialog closes. The constructor seeds the file list, createDialogArea builds the path picker
 * and option checkbox and copies that list into the picker, and okPressed validates the picker and
 * copies its paths and the checkbox state back. Callers read getFiles and getOptions once the
 * dialog returns, and both accepting buttons end in okPressed.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class OpenDebugLogsDialog extends RfeTitleAreaDialog {
	
	/**
	 * A single options instance per dialog; the "Open as One" listener and okPressed write to it,
	 * and getOptions returns this same object.
	 */
	private OpenDebugLogsOptions options = new OpenDebugLogsOptions();
	/**
	 * Stays null when the dialog is built with a blank file list and the user never accepts it.
	 */
	private List<String> files;
	
	
	private Button chkIgnoreUnimportantEvents;
	private PathPicker txtPaths;
	
	public OpenDebugLogsDialog(Shell parentShell, List<File> inputFiles) {
		super(parentShell, "OpenDebugLogsWithOptions", true);
		if (Dtils.isNotBlank(inputFiles)) {
			// Stores absolute paths with duplicates removed in first-seen order, so two File
			// objects for the same path appear only once.
			files = inputFiles.stream().map(file -> file.getAbsolutePath()).distinct().collect(Collectors.toList());
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Select one or more debug logs and applicable options");
		setTitle("Open Debug Logs with Options");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblFiles = new Label(container, SWT.NONE);
		lblFiles.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1));
		lblFiles.setText("Files");
		
		Label lblFilesDesc = new Label(container, SWT.WRAP);
		lblFilesDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblFilesDesc.setText("Select list of debug log files you want to open. If you want to combine these into single log file, click on Open as One");
		// Empty filler in the left column, so the path picker lands in the right column of the
		// two-column grid.
		new Label(container, SWT.NONE);
		
		txtPaths = new PathPicker(container, new PathPickerOptions().setMulti(true).setModeOpen().setTypeFile());
		txtPaths.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label lblOptions = new Label(container, SWT.NONE);
		lblOptions.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblOptions.setText("Options");
		
		Composite compOptions = new Composite(container, SWT.NONE);
		GridLayout gl_compOptions = new GridLayout(1, false);
		gl_compOptions.marginWidth = 0;
		gl_compOptions.marginHeight = 0;
		gl_compOptions.horizontalSpacing = 0;
		compOptions.setLayout(gl_compOptions);
		compOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblIgnoreUnimportantEventsDesc = new Label(compOptions, SWT.WRAP);
		lblIgnoreUnimportantEventsDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblIgnoreUnimportantEventsDesc.setText("If checked, unimportant events (Heap allocation, system calls etc) will be ignored.");
		
		chkIgnoreUnimportantEvents = new Button(compOptions, SWT.CHECK);
		chkIgnoreUnimportantEvents.setText("Ignore Unimportant Events");

		// Must run after txtPaths is created, because syncModelToUI writes the seeded paths into
		// it.
		syncModelToUI();
		
		return area;
	}

	private void syncModelToUI() {
		if (Dtils.isNotBlank(files)) {
			txtPaths.setPaths(files);
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Open", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Id 999 is a custom button id. Its listener sets the open-as-one flag before calling
		// okPressed, so the flag is already in place when validation runs and the paths are
		// copied. With no paths selected the flag becomes false, and okPressed then shows the
		// error.
		Button btn = createButton(parent, 999, "Open as One", false);
		btn.addSelectionListener(Utils.newSelectionAdapter((e)->{
			options.setOpenAsOneLog(Dtils.isNotBlank(txtPaths.getPaths()));
			okPressed();
		}));
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}
		
	@Override
	protected void okPressed() {
		// A blank picker keeps the dialog open with an error, and files and options keep their
		// earlier values.
		if (Dtils.isBlank(txtPaths.getPaths())){
			 setErrorMessage("Please select one or more options");
			 return;
		}
		files = txtPaths.getPaths();
		options.setIgnoreUnimportant(chkIgnoreUnimportantEvents.getSelection());
		super.okPressed();
	}
		
	public List<String> getFiles() {
		return files;
	}
	
	public OpenDebugLogsOptions getOptions() {
		return options;
	}
	
}
