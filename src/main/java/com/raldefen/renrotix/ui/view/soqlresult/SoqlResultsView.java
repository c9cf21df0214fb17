/*
 * Shows SOQL results in a SoqlDatagrid wrapped in a ConnectionColorComposite. The view is the
 * grid's callback for title, tooltip and status text, a saveable part so unsaved grid edits are
 * offered for saving on close, and a ConnectionProvider that reports the grid's current
 * connection. Input comes in three ways: a query from an editor, entry of new records for an
 * sobject, or a single record by type and id. Each sets the connection on both the grid and the
 * wrapper. editorId ties the view to the editor that filled it, and isReusable compares it against
 * the asking editor.
 */
package com.raldefen.renrotix.ui.view.soqlresult;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridActionsCallback;
import com.raldefen.renrotix.internal.view.soqlresult.StatusContributionItem;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveablePart2;

public class SoqlResultsView extends RfeViewPart
		implements SoqlDatagridActionsCallback, ISaveablePart2, ConnectionProvider {

	public static final String ID = "com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView";

	private static AtomicInteger secondaryId = new AtomicInteger();

	private String editorId;
	private Action actionPinView;
	private boolean pinned;
	private Composite container;
	private StatusContributionItem statusLineContributionItem;
	private SoqlDatagrid soqlDatagrid;
	private IToolBarManager toolbarManager;

	private ConnectionColorComposite connContainer;

	/**
	 * Create the part.
	 */
	public SoqlResultsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		// Zero margins and spacing let the connection wrapper fill the view with no gap.
		GridLayout gl_comSoql = new GridLayout(1, false);
		gl_comSoql.marginWidth = 0;
		gl_comSoql.marginHeight = 0;
		gl_comSoql.verticalSpacing = 0;
		parent.setLayout(gl_comSoql);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Every setNewInput variant updates this wrapper with the same connection given to the
		// grid.
		connContainer = new ConnectionColorComposite(parent, null);

		// The inner container also has zero spacing, so the grid sits flush inside the wrapper.
		container = new Composite(connContainer, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The grid gets this view as its actions callback and updateTitle so it can set the part
		// name.
		soqlDatagrid = new SoqlDatagrid(container, this, true, this::updateTitle);
		soqlDatagrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		createActions();
		initializeToolBar();
		initializeMenu();

	}

	private void updateTitle(String title) {
		setPartName(title);
	}

	private void createActions() {

	}

	private void initializeToolBar() {
	}

	private void initializeMenu() {
	}

	@Override
	public void setFocus() {
		LoggerService.INSTANCE.trackPage(getClass());
	}

	public boolean isReusable(String editorId) {
		try {
			// A pinned view, a disposed grid (set to null in dispose), a running query or a
			// grid-level pin each block reuse.
			if (pinned || soqlDatagrid == null || soqlDatagrid.isExecuting() || soqlDatagrid.isPinned())
				return false;
			// Appending "" turns a null argument into the text "null" instead of throwing; the
			// case-insensitive match is false whenever this view has no editorId.
			if (!(editorId+"").equalsIgnoreCase(this.editorId))
				return false;
			return true;
		}catch(Exception e) {
			return false;
		}
	}

	public void setNewInputNewRecordsMode(Connection conn,  String sobject, List<SfdcRecord> recs) {
		// A fresh random UUID will not match an editor's id, so isReusable keeps returning false
		// while new records are being entered.
		this.editorId = Utils.randomUuid();

		connContainer.setConnection(conn);
		soqlDatagrid.setNewInputNewRecords(conn, sobject, recs);
		setPartName(sobject + " - New Records - " + conn.getName());
		// Fires the dirty notification; whether the part really counts as dirty is decided by
		// isDirty from the grid.
		setDirty(true);
	}

	public void setNewInput(String name, Connection conn, String soql, String processedSoql, int batchSize, ScriptExecutionOptions options, String editorId) {
		soqlDatagrid.setNewInput(name, conn, soql, processedSoql, batchSize, options);
		connContainer.setConnection(conn);
		this.editorId = editorId;
	}

	public void setNewInput(Connection conn, String type, String id) {
		// When no type is given it is looked up from the record id through the connection.
		if(type == null)
			type = conn.getSObjectType(id);
		soqlDatagrid.setNewInput(conn, type, id);
		connContainer.setConnection(conn);
		setPartName(type + " " + id + " - " + conn.getName());
	}

	public static String getNewSecondaryId() {
		return secondaryId.incrementAndGet()+"";
	}

	@Override
	public void refreshActionsState() {
		try {
			boolean nextBatchVisible = !soqlDatagrid.isExecuting() &&
					soqlDatagrid.isNextBatchAvailable();
		}catch(Exception e) {
			LoggerService.INSTANCE.trackError("Exception while refreshing action states", e);
		}
	}

	@Override
	public void setDatagridTooltip(String tooltip) {
		setTitleToolTip(tooltip);
	}

	@Override
	public void setStatusError(String status) {
		// Status errors are dropped while statusLineContributionItem is null.
		if (statusLineContributionItem != null)
			statusLineContributionItem.setError(status);
	}

	@Override
	public void setStatus(String status) {
		// Status text is likewise dropped while the item is null.
		if (statusLineContributionItem != null)
			statusLineContributionItem.setText(status);
	}

	@Override
	public void dispose() {
		soqlDatagrid.dispose();
		// Nulling the grid makes isReusable, isDirty and getConnection treat the view as empty.
		soqlDatagrid = null;
		super.dispose();
	}

	// id of the editor that opened this view; used to decide whether the view can be reused
	public String getEditorId() {
		return editorId;
	}

	public SoqlResultsView setEditorId(String editorId) {
		this.editorId = editorId;
		return this;
	}

	@Override
	public void setDirty(boolean dirty) {
		// The property change is fired on the UI thread through syncExec; the workbench then
		// re-reads isDirty, so the argument itself is not stored.
		Utils.syncExec(() -> firePropertyChange(IEditorPart.PROP_DIRTY));
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			// Save errors are passed to Utils.handleException instead of propagating to the
			// workbench.
			soqlDatagrid.save(monitor, true);
		}catch(Exception e) {
			Utils.handleException(e);
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// While the global update flag is set, the view never reports dirty, so closing it raises
		// no save prompt.
		if(Application.UPDATE_INPROGRESS_DO_NOT_PROMPT) {
			return false;
		}
		// Dirty state comes only from the grid; a disposed grid counts as clean.
		if(soqlDatagrid != null && soqlDatagrid.isDirty())
			return true;
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Always asks to be saved on close; isDirty decides whether there is anything to save.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// DEFAULT leaves the choice of the save prompt to the workbench's standard handling.
		return ISaveablePart2.DEFAULT;
	}

	public SoqlDatagrid getSoqlDatagrid() {
		return soqlDatagrid;
	}

	@Override
	public Connection getConnection() {
		// Returns null when the grid is disposed or has no query state yet.
		return soqlDatagrid != null && soqlDatagrid.getQueryState() != null ? soqlDatagrid.getQueryState().getConnection() : null;
	}
}
