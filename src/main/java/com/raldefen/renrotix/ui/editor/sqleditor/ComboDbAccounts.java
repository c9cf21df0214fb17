/*
 * Read-only combo listing the databases a SQL editor can target. Its items come from
 * getDbAccounts, which returns the single entry "Metadata DB".
 */
package com.raldefen.renrotix.ui.editor.sqleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboDbAccounts extends Combo {
	public ComboDbAccounts(Composite parent) {
		super(parent, SWT.READ_ONLY);
		setItems(Utils.toArray(getDbAccounts()));
	}

	private List<String> getDbAccounts() {
		return Dtils.listOf("Metadata DB");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
