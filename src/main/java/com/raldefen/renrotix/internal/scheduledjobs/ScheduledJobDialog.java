/*
 * Dialog for adding or editing a scheduled job: a null job selects add mode, otherwise edit mode
 * with the job name in the title. The body is a ScheduledJobWidget, and OK closes the dialog only
 * after the widget validates, after which getJob returns the job the widget built.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.renrotix.ui.DialogMode;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ScheduledJobDialog extends RfeTitleAreaDialog {

	private ScheduledJobWidget widget;
	private ScheduledJob job;
	
	public ScheduledJobDialog(Shell parentShell, ScheduledJob job) {
		super(parentShell, "ScheduledJobDialog", true);
		this.job = job;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		DialogMode mode = job == null ? DialogMode.add : DialogMode.edit;
		
		setTitle(mode.isAdd() ? "New Scheduled Job" : "Edit Scheduled Job - " + job.getName());
		setMessage("Enter job details and click Ok");
		
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite container = new RfeMarginComposite(area);

		widget = new ScheduledJobWidget(container, job, mode, this);

		return area;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 600);
	}

	@Override
	protected void okPressed() {
		// Failed validation returns before super.okPressed, so the dialog stays open.
		if(!widget.validate()) {
			return;
		}
		
		this.job = widget.getScheduledJob();
		super.okPressed();
	}

	/**
	 * After Cancel this is still the job given to the constructor, which is null in add mode.
	 */
	public ScheduledJob getJob() {
		return job;
	}
}
