/*
 * The content of the Misc Utilities editor. On a free license it shows only a notice. Otherwise it
 * builds two tabs that share the editor's connection: Process Values, which also receives the
 * initial input string, and Invalidate Sessions. Process Values is selected at the end.
 */
package com.raldefen.renrotix.internal.miscutilities;

import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;

import org.eclipse.swt.widgets.Composite;

public class MiscUtilitiesWidget extends RfeMarginComposite {
	private Connection conn;

	private RfeTabFolder tabs;
	private String inputString;

	public MiscUtilitiesWidget(Composite parent, Connection conn, String inputString) {
		super(parent);
		this.conn = conn;
		this.inputString = inputString;

		if (LicenseLimits.instance.isFree()) {
			new DisplayText(this, "Misc Utilities feature is available in Essential+ editions");
			// Returning here leaves tabs null, and neither tool widget is created.
			return;
		}
		
		createTabs();
	}

	private void createTabs() {
		tabs = new RfeTabFolder(this);

		tabs.addTab("Process Values", "icons2/diffWithClipboard.png;icons2/diffWithClipboard_dark.png",
				new ProcessValuesWidget(tabs, conn, inputString));

		tabs.addTab("Invalidate Sessions", "icons2/gearPlain.png", new InvalidateSessionsWidget(tabs, conn));

		// The tab is selected by the same title passed to addTab.
		tabs.setSelection("Process Values");
	}
}
