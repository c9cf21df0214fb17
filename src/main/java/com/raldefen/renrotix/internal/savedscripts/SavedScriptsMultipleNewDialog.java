/*
 * Dialog with ten SavedScriptEntryWidget rows for adding several saved scripts at once. OK first
 * validates the entries and stops if one fails. Otherwise it adds each non-empty entry to
 * SavedScriptsService and then closes.
 */
package com.raldefen.renrotix.internal.savedscripts;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SavedScriptsMultipleNewDialog extends RfeTitleAreaDialog  {
	/**
	 * Filled in createDialogArea; okPressed reads indexes 0 to 9, so it relies on that list
	 * holding ten entries.
	 */
	private List<SavedScriptEntryWidget> widgets = new ArrayList<>();

	public SavedScriptsMultipleNewDialog(Shell parentShell) {
		super(parentShell, SavedScriptsMultipleNewDialog.class.getSimpleName(), true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Add Multiple Saved Scripts");
		setMessage("Please set Name and Scripts for various entries. You can add upto 10 scripts. If both name and script is blank, then that entry will be ignored.");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		container.setLayout(Utils.newGridLayout());

		IntStream.range(0, 10)
		.forEach(e -> widgets.add(new SavedScriptEntryWidget(container)));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 1000);
	}

	@Override
	protected void okPressed() {
		// The dialog itself is passed as the message consumer. The sequential stream stops at the
		// first invalid entry, so only that entry's message and focus are shown.
		boolean invalid = IntStream.range(0, 10)
				.filter(e -> !widgets.get(e).validate(this))
				.findAny().isPresent();

		if (invalid) return;

		// Scripts are added one by one before the dialog closes, and empty entries return null and
		// are skipped.
		IntStream.range(0, 10)
				.forEach(e -> {
					SavedScript script = widgets.get(e).getScript();
					if (script != null) SavedScriptsService.INSTANCE.add(script);
					});

		super.okPressed();

	}
}
