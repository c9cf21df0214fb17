/*
 * Hosts a records-viewer widget in a workbench view, but only for paid licences; otherwise the
 * view shows an error message and has no widget. The widget receives setPartName as a callback so
 * it can retitle the view, and setInput forwards a connection and text to it. A static counter
 * hands out secondary ids so several instances of the view can be open at once.
 */
package com.raldefen.renrotix.ui.view.recordsviewer;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.recordsviewer.RecordsViewerWidget;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class RecordsViewerView extends ViewPart {
	public static final String ID = "com.raldefen.renrotix.ui.view.recordpreview.RecordsViewerView";

	private static AtomicInteger secondaryId = new AtomicInteger();

	private RecordsViewerWidget widget;

	public RecordsViewerView() {
	}

	/**
	 * Create contents of the view part.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Unpaid licences get only the error text and an early return, so widget stays null for
		// the life of the view.
		if(!LicenseLimits.instance.isPaid()) {
			new ErrorText(new RfeMarginComposite(parent), "Record Viewer feature is availale in Essential+ editions");
			return;
		}
		widget = new RecordsViewerWidget(parent, null, this::setPartName);
		// The initial title is set here only when the widget already has a connection; later
		// titles arrive through the callback.
		if(widget.getConnection() != null)
			setPartName("Records Viewer - " + widget.getConnection().getName());
	}

	@Override
	public void dispose() {
		super.dispose();
		// The null check covers the unpaid case, where no widget was ever created.
		if(widget != null)
			widget.dispose();
	}

	@Override
	public void setFocus() {
		Utils.setFocus(widget);
	}

	public void setInput(Connection conn, String text) {
		widget.setInput(conn, text);
	}

	/**
	 * The shared counter is incremented before it is read, so the first id is "1", then "2";
	 * AtomicInteger keeps ids distinct when called from several threads.
	 */
	public static String getNewSecondaryId() {
		return secondaryId.incrementAndGet()+"";
	}
}
