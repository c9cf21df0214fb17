/*
 * Checkbox whose checked state is stored in Preferences under the caller's key. The state is read
 * back when the box is created, and each selection change writes the new value, so it lasts
 * between sessions.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CheckboxPersistable extends Button
{
	public CheckboxPersistable(Composite parent, String persistenceKey, String label) {
		super(parent, SWT.CHECK);
		
		// Restore the persisted state and persist every change
		setSelection(Preferences.getBoolean(persistenceKey));
		addSelectionListener(Utils.newSelectionAdapter(event -> Preferences.setBoolean(persistenceKey, getSelection())));
		setText(Dtils.emptyIfNull(label));
	}
	
	/**
	 * SWT throws from the Button constructor for subclasses unless checkSubclass is overridden to
	 * do nothing.
	 */
	@Override
	protected void checkSubclass() {
		//allow subclass
	}
}
