package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo of the Salesforce API versions a connection can use: "Latest" followed by the versions
 * from the latest one down.
 */
public class ApiVersionComboBox extends Combo {

	private static final String LATEST = "Latest";
	private static final int LATEST_VERSION = 65;
	private static final int OLDEST_VERSION = 30;

	public ApiVersionComboBox(Composite parent, int style) {
		super(parent, style | SWT.BORDER | SWT.READ_ONLY);
		add(LATEST);
		for (int v = LATEST_VERSION; v >= OLDEST_VERSION; v--) {
			add(v + ".0");
		}
		select(0);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public String getVersion() {
		return getText();
	}

	/**
	 * Blank or unknown versions select "Latest".
	 */
	public void setVersion(String version) {
		int index = Dtils.isBlank(version) ? -1 : indexOf(version);
		select(index < 0 ? 0 : index);
	}
}
