/*
 * One name-plus-script row used by the multiple-add dialog. An entry whose name and script are
 * both blank counts as empty: validate accepts it and getScript returns null. If only one of the
 * two is filled in, validate rejects the entry.
 */
package com.raldefen.renrotix.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SavedScriptEntryWidget extends RfeMarginComposite {
	private Text txtName;
	private CodeViewer viewer;

	public SavedScriptEntryWidget(Composite parent) {
		super(parent, SWT.NONE, 2);
		GridLayout gridLayout = (GridLayout) getLayout();
		// Widens the margin composite's grid layout to three columns.
		gridLayout.numColumns = 3;

		txtName = new Text(this, SWT.BORDER);
		txtName.setMessage("Name");
		GridData gd_txtName = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_txtName.widthHint = 168;
		txtName.setLayoutData(gd_txtName);

		viewer = new CodeViewer(this, false, false);
	}
	/**
	 * Reports only the first missing field through the consumer and moves focus to that field. For
	 * example, a blank name with some script text reports "Please enter Name".
	 */
	public boolean validate(Consumer<Message> consumer) {
		if (Dtils.isBlank(txtName.getText()) && Dtils.isBlank(viewer.getText())) return true;

		if (Dtils.isBlank(txtName.getText())) {
			consumer.accept(Message.error("Please enter Name"));
			txtName.setFocus();
			return false;
		}

		if (Dtils.isBlank(viewer.getText())) {
			consumer.accept(Message.error("Please enter Script for Saved Script (" + txtName.getText() + ")"));
			viewer.setFocus();
			return false;
		}

		return true;
	}
	/**
	 * Returns a new script with only name and text set, leaving folder, type and connections
	 * unset.
	 */
	public SavedScript getScript() {
		if (Dtils.isBlank(txtName.getText()) && Dtils.isBlank(viewer.getText())) return null;

		return new SavedScript()
				.setName(txtName.getText())
				.setText(viewer.getText());
	}

}
