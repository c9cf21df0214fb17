/*
 * Builds a compact date-picker panel that is meant to fill a shell of its own. A calendar spans
 * the full width, with a "Today" button and a "Close" button side by side beneath it. Losing
 * focus, pressing Escape and clicking Close each close the enclosing shell, which ties the panel's
 * lifetime to that shell.
 */
package com.raldefen.renrotix.internal.testdatagenerator.editors;

import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

public class DatePickerPanel2 extends Composite {
	public DatePickerPanel2(Composite parent, int style) {
		super(parent, style);
		
		// Closes the whole shell, not just this panel, so the picker disappears as soon as the
		// user clicks somewhere else.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				getShell().close();
			}
		});
		
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only Escape is handled; every other key is ignored here.
				if (e.keyCode == SWT.ESC) {
					getShell().close();
				}
			}
		});
		
		// With zero margins and spacing, the shell's size is set by the calendar and buttons
		// alone.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		
		DateTime dateTime = new DateTime(this, SWT.CALENDAR | SWT.BORDER);
		// A horizontal span of 2 puts the calendar on its own row, so the two buttons share the
		// next row.
		dateTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		
		Button btnToday = new Button(this, SWT.NONE);
		btnToday.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnToday.setText("Today");
		
		Button btnClose = new Button(this, SWT.NONE);
		btnClose.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				getShell().close();
			}
		});
		btnClose.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnClose.setText("Close");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
