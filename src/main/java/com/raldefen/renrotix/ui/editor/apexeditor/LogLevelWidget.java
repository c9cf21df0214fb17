/*
 * A read-only drop-down of seven log levels, starting at Info, that maps between its item text and
 * LogLevel values by changing letter case.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.debuglogs.model.LogLevel;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class LogLevelWidget extends RfeFillingComposite {

	private Combo combo = new Combo(this, SWT.READ_ONLY);

	public LogLevelWidget(Composite parent, int style) {
		super(parent, style);
		combo.setItems(new String[] { "Error", "Warn", "Info", "Debug", "Fine", "Finer", "Finest" });
		combo.setText("Info");
	}

	/**
	 * The empty override stops SWT from rejecting this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	public void setLogLevel(LogLevel logLevel) {
		// Lowercases the name and capitalizes its first letter, so DEBUG becomes "Debug" and
		// matches an item.
		combo.setText(StringUtils.capitalize(logLevel.toString().toLowerCase()));
	}

	public LogLevel getLogLevel() {
		// Uppercases the selected item, e.g. "Finer" to FINER, and looks up the constant by that
		// name.
		return LogLevel.valueOf(combo.getText().toUpperCase());
	}

}
