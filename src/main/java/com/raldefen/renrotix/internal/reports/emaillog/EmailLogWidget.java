/*
 * Composite that shows the entries of one email log csv in a virtual grid with a toolbar search.
 * The constructor builds the toolbar before the grid, because the grid's status consumer is bound
 * to the toolbar. It then parses the file in a background job, and an ExecutingWidget is shown
 * until that job ends. Typing in the search box narrows the rows through the grid's own search.
 */
package com.raldefen.renrotix.internal.reports.emaillog;

import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.reports.emaillog.model.EmailLogEntry;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class EmailLogWidget extends Composite {

	private DatatableGrid<EmailLogEntry> datatable;
	private File file;
	private ExecutingWidget exeWidget;
	private String query;
	private RfeToolBar toolBar;

	public EmailLogWidget(Composite parent, File file) {
		super(parent, SWT.NONE);
		this.file = file;

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		// Order matters: createGrid evaluates toolBar::setStatus, which throws
		// NullPointerException if toolBar is still null.
		createToolBar(this);
		createGrid();
		
		parse();
	}

	private void createGrid() {
		DatatableOptions<EmailLogEntry> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName());
		options.setStatusConsumer(toolBar::setStatus);
		// Virtual grid with row numbers; the grid's own filter row is off, and the toolbar search
		// is used instead.
		options.setVirtual(true);
		options.setShowRowNums(true);
		options.addColumn("Time", DatatableColType.datetime, 175, value -> value.getTime());
		options.addColumn("Sender", DatatableColType.text, 300, value -> value.getSender());
		options.addColumn("Recipient", DatatableColType.text, 300, value -> value.getRecipient());
		options.addColumn("Status", DatatableColType.text, 150, value -> value.getStatus());
		options.addColumn("Email Size", DatatableColType.number, 75, value -> value.getEmailSize());
		options.addColumn("Retry Count", DatatableColType.number, 75, value -> value.getRetryCount());
		options.addColumn("Queue Time (secs)", DatatableColType.number, 100, value -> value.getQueueTime());
		options.addColumn("Delivery Stage", DatatableColType.text, 100, value -> value.getDeliveryStage());
		options.addColumn("Delivery Status", DatatableColType.text, 100, value -> value.getDeliveryStatus());
		options.addColumn("Relay Host", DatatableColType.text, 125, value -> value.getRelayHost());
		options.addColumn("Relay Port", DatatableColType.text, 75, value -> value.getRelayPort());
		options.addColumn("Internal Id", DatatableColType.text, 200, EmailLogEntry::getInternalId);
		options.addColumn("Message Id", DatatableColType.text, 200, EmailLogEntry::getEmailMessageId);
		
		datatable = new DatatableGrid<>(this, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
	}

	private void createToolBar(Composite cmpServer) {
		toolBar = new RfeToolBar(cmpServer);
		// Each change in the search box reruns filter, which passes the current query to the grid.
		toolBar.addSearch(val -> filter());
		toolBar.separator().addStatus("Initializing...");
	}

	private void showFilterDialog() {
		new EmailLogFilterDialog(Utils.getMainShell()).open();
	}

	private void filter() {
		datatable.setSearchRows(toolBar.getSearchQuery());
	}

	@Override
	protected void checkSubclass() {
	}
	
	private void parse() {
		createExecutingWidget("Parsing file " + file);
		
		// Parsing runs off the UI thread. The grid input is set from the job, and then filter runs
		// on the UI thread so that the current search query applies to the new rows.
		Utils.runInJob("Parsing file " + file, monitor -> {
			try {
	
				datatable.setInput(EmailLogService.instance.parseLog(file));
	
				Utils.syncExec(() -> {
					filter();
				});
	
			} finally {
				// The finally block removes the progress widget even when parsing throws.
				Utils.syncExec(this::disponseExecutingWidget);
			}
		});
	}
	
	private void disponseExecutingWidget() {
		Utils.dispose(exeWidget);
		// Relayout lets the grid take back the space the progress widget used.
		Utils.syncExec(this::layout);
	}
	
	private void createExecutingWidget(String status) {
		// Any earlier progress widget is removed first, so at most one is shown.
		disponseExecutingWidget();
		
		exeWidget = new ExecutingWidget(this, status, null);
		layout();
	}

}
