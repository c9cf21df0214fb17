/*
 * Puts a wrapped, read-only text into a preference page's grid as one control that spans every
 * column. The load, default and store hooks are empty, so the fixed preference name "label" is
 * never read or written.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Field editor that only shows a text spanning all columns. It stores nothing.
 */
public class LabelFieldEditor extends FieldEditor
{
	private Label label;

	public LabelFieldEditor(String text, Composite parent)
	{
		super("label", text, parent);
	}

	/**
	 * Needs doFillIntoGrid to have created the label with its GridData first; it widens that span
	 * to the page's current column count.
	 */
	@Override
	protected void adjustForNumColumns(int numColumns)
	{
		((GridData) label.getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns)
	{
		// Long texts wrap within the page width.
		label = new Label(parent, SWT.WRAP);
		label.setText(getLabelText());
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, numColumns, 1);
		// Without a width hint, a wrapping label would ask for the width of its whole unwrapped
		// text, and one long line would widen the page.
		gd.widthHint = 400;
		label.setLayoutData(gd);
	}

	@Override
	public int getNumberOfControls()
	{
		return 1;
	}

	@Override
	protected void doLoad()
	{
	}

	@Override
	protected void doLoadDefault()
	{
	}

	@Override
	protected void doStore()
	{
	}
}
