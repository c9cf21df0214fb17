package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Toolbar item of the result views showing the latest status, or an error in the error colour
 * with an error icon. A status set before the toolbar creates the control is shown once it does.
 */
public class StatusContributionItem extends ControlContribution {

	private CLabel label;
	private String text = "";
	private boolean error;

	public StatusContributionItem() {
		super(StatusContributionItem.class.getName());
	}

	@Override
	protected Control createControl(Composite parent) {
		label = new CLabel(parent, SWT.NONE);
		update(text, error);
		return label;
	}

	@Override
	protected int computeWidth(Control control) {
		return Math.max(300, super.computeWidth(control));
	}

	public void setText(String text) {
		update(text, false);
	}

	public void setError(String text) {
		update(text, true);
	}

	private void update(String text, boolean error) {
		this.text = Dtils.emptyIfNull(text);
		this.error = error;
		if (label == null || Utils.isDisposed(label)) {
			return;
		}
		label.setText(this.text);
		label.setToolTipText(this.text);
		label.setImage(error ? UIResources.getImage("icons2/notificationError.png") : null);
		label.setForeground(error ? UIResources.getColorError() : null);
		label.getParent().layout(true);
	}
}
