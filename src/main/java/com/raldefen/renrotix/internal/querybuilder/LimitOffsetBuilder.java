/*
 * Shows two text boxes, for a query's limit and offset, and runs the owner's callback on every
 * edit to either one. The getters return the raw text as typed.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.renrotix.internal.common.widgets.RfeComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LimitOffsetBuilder extends RfeComposite {
	private Text txtLimit;
	private Text txtOffset;
	/**
	 * Run after each change to either box so the owner can rebuild its query.
	 */
	private Runnable updateCallback;

	public LimitOffsetBuilder(Composite parent, Runnable updateCallback) {
		super(parent, SWT.NONE);
		this.updateCallback = updateCallback;

		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		Label lblLimit = new Label(this, SWT.NONE);
		lblLimit.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblLimit.setText("Limit");

		txtLimit = new Text(this, SWT.BORDER);
		txtLimit.addModifyListener(e -> updateCallback.run());
		GridData gd_txtLimit = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_txtLimit.widthHint = 93;
		txtLimit.setLayoutData(gd_txtLimit);

		Label lblOffset = new Label(this, SWT.NONE);
		lblOffset.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblOffset.setText("Offset");

		txtOffset = new Text(this, SWT.BORDER);
		GridData gd_txtOffset = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_txtOffset.widthHint = 92;
		txtOffset.setLayoutData(gd_txtOffset);
		txtOffset.addModifyListener(e -> updateCallback.run());
	}

	@Override
	protected void checkSubclass() {
		// Allow subclassing
	}

	/**
	 * Returns the text exactly as entered, which may be empty or not a number.
	 */
	public String getLimit() {
		return txtLimit.getText();
	}

	public String getOffset() {
		return txtOffset.getText();
	}
}
