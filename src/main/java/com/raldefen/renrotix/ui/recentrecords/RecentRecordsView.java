/*
 * Hosts a recent-records widget in a workbench view, built against whichever connection is current
 * when the part's controls are created. This class does not pass later connection changes on to
 * the widget.
 */
package com.raldefen.renrotix.ui.recentrecords;

import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.recentrecords.RecentRecordsWidget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class RecentRecordsView extends ViewPart {
	public static final String ID = "com.raldefen.renrotix.ui.recentrecords.RecentRecordsView";
	
	private RecentRecordsWidget widget;
	
	public RecentRecordsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		widget = new RecentRecordsWidget(parent, ConnectionService.INSTANCE.getCurrentConnection());
	}

	@Override
	public void setFocus() {
	}

}
