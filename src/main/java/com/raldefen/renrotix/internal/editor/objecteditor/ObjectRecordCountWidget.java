/*
 * Shows an object's record count in a read-only text line under a toolbar with two refresh
 * buttons. init builds the controls once and shows the count already held in the connection's
 * summary. refreshRecordCount starts a background job that recalculates the count, exact or
 * estimated, and then writes the new summary into the text through the UI thread. The
 * recordCountRefreshInProgress flag is set by the click handler and cleared by the job.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ObjectRecordCountWidget extends RfeMarginComposite implements Initable {

	private Connection conn;
	private String sobject;
	private Text txtRecordCount;
	private boolean recordCountRefreshInProgress;

	public ObjectRecordCountWidget(Composite parent, Connection conn, String sobjName) {
		super(parent, SWT.NONE);
		
		this.conn = conn;
		this.sobject = sobjName;
	}
	
	private void syncModelToUI() {
		// The job's callback can arrive after the widget is gone, so a disposed text is left
		// alone.
		if (txtRecordCount.isDisposed()) {
			return;
		}

		SobjectSummary summary = conn.getSobjectSummary(sobject);
		
		// A null summary leaves the text as it was, such as "Refreshing record count...".
		if (summary != null) {
			// A negative count means not calculated; 0 is a real count and shows "Object has 0
			// records".
			if (summary.getRecordCount() < 0) {
				txtRecordCount.setText("Record count is not calculated yet. Please refresh the record count to see the value.");
			} else {
				txtRecordCount.setText("Object has " + Utils.formatNumber(summary.getRecordCount()) 
						+ " records (retrieved at " + Utils.formatDateTimeForDisplay(summary.getRecordCountRefreshedTime()) + ")");
			}
		}

		// update() paints the new text now instead of waiting for the event loop.
		txtRecordCount.update();
	}
	
	
	public void refreshRecordCount(boolean accurate) {
		// Further clicks are ignored while a refresh runs. The job clears the flag once
		// refreshRecordCounts finishes, whether it returns or throws.
		if (recordCountRefreshInProgress) {
			return;
		}
		
		recordCountRefreshInProgress = true;
		// The interim text is painted at once, before the job starts.
		txtRecordCount.setText("Refreshing record count...");
		txtRecordCount.update();
		
		conn.runInJob("Refreshing Record Count...", false, monitor -> {
			// With an unknown total of work, the progress is indeterminate.
			monitor.beginTask("Refreshing Record Count...", IProgressMonitor.UNKNOWN);
			
			try {
				// true is the select count() path from the Refresh Accurate button; false asks for
				// the faster estimate.
				conn.refreshRecordCounts(Dtils.listOf(sobject), accurate, monitor);
			} finally {
				recordCountRefreshInProgress = false;
				
				Utils.syncExec(() -> syncModelToUI());
			}
		});
	}


	@Override
	public void init() {
		// txtRecordCount doubles as the built flag, so a second init does nothing.
		if (txtRecordCount == null) {
			GridLayout gridLayout = new GridLayout(1,  false);
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			gridLayout.horizontalSpacing = 0;
			setLayout(gridLayout);
			RfeToolBar tb = new RfeToolBar(this);
			tb.button("icons2/forceRefresh.png;icons2/forceRefresh_dark.png", "Refresh Accurate", "Refresh accurate record count. Executes a select count() query and hence can be slower"
					, () -> refreshRecordCount(true));
			tb.button("icons2/buildLoadChanges.png", "Refresh Estimate", "Refreshes estimate record count. It is very fast but count could be vary from actual count by unpredictable number."
					, () -> refreshRecordCount(false));
			txtRecordCount = new Text(this, SWT.READ_ONLY);
			txtRecordCount.setBackground(UIResources.getColorWidgetBg());
			txtRecordCount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtRecordCount.setFont(Utils.getDialogTextFont());

			layout();
			
			// Shows the count the connection already knows without starting a refresh.
			syncModelToUI();
		}
	}
}
