/*
 * Shows the standard scripts catalog as a table above a text preview, split by a vertical sash.
 * setInput flattens the service's categories into one row list, stamping each item with its
 * category name, then reapplies the toolbar search. Selecting a row shows that row's script in the
 * preview. The context menu offers Refresh, Copy to Editor for the first selected script, and a
 * submenu that runs every selected script on a chosen connection. Refresh downloads the content
 * again through the service inside a progress dialog, then rebuilds the rows.
 */
package com.raldefen.renrotix.internal.standardscripts;

import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.standardscripts.model.SfdcScriptsCategory;
import com.raldefen.renrotix.internal.standardscripts.model.SfdcScriptsItem;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class StandardScriptsWidget extends RfeMarginComposite {
	
	private LongText txtPreview;
	private EventSubscriptions subs = new EventSubscriptions();
	private Datatable<SfdcScriptsItem> datatable;

	private RfeToolBar tb;

	public StandardScriptsWidget(Composite parent) {
		super(parent, SWT.NONE);
		// A parent's disposal releases this widget without calling dispose(); this listener still runs.
		addDisposeListener(e -> subs.unsubscribe());
		
		this.setLayout(Utils.newGridLayout());
		
		// Must run before the table is built and before setInput, because the status consumer and
		// search() both read tb.
		createToolBar();
		
		SashForm sashForm = new RfeSash(this, SWT.NONE);
		sashForm.setOrientation(SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		DatatableOptions<SfdcScriptsItem> options = new DatatableOptions<SfdcScriptsItem>();
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName());
		options.setMenuHandler(this::addMenuItems);
		options.setSelectionHandler(this::handleTrackingSelection);
		options.setStatusConsumer(status -> tb.setStatus(status));
		
		options.addColumn("Category", DatatableColType.text, 150, (value) -> value.getCategory());
		options.addColumn("Title", DatatableColType.text, 300, (value) -> value.getTitle());
		options.addColumn("Type", DatatableColType.text, 75, (value) -> value.getType());
		options.addColumn("Description", DatatableColType.text, 200, (value) -> value.getDescription());
		options.addColumn("Script", DatatableColType.text, 500, (value) -> value.getScript());
		
		datatable = new Datatable<SfdcScriptsItem>(sashForm, options);
		
		this.txtPreview = new LongText(sashForm, false, true, true);
		txtPreview.setBackground(SWTResourceManager.getColor(20));
		
		// With these weights the table gets about two thirds of the height: 255 of 378 parts.
		sashForm.setWeights(new int[] {255, 123});
		
		// Runs last because it needs both the datatable and the toolbar's search query.
		setInput();
	}
	
	/**
	 * A fresh list is built on each call, so repeated refreshes never duplicate rows. The items
	 * are the service's own objects, so the category stamp stays on them.
	 */
	private void setInput() {
		List<SfdcScriptsItem> items = new ArrayList<SfdcScriptsItem>();
		
		// Content is empty when loading from the server failed
		List<SfdcScriptsCategory> categories = StandardScriptsService.instance.getContent().getContent();
		if (categories != null) {
			for (SfdcScriptsCategory cat: categories) {
				for (SfdcScriptsItem item: cat.getItems()) {
					item.setCategory(cat.getCategory());
					items.add(item);
				}
			}
		}
		
		datatable.setInput(items);
		
		// Reapplies the current search text, so a filter typed before a refresh still applies to
		// the new rows.
		search();
	}
	
	private void createToolBar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(() -> refresh());

		tb.separator().addSearch("default", "Search Scripts", null, v -> search());
		tb.addStatus();
	}
	
	/**
	 * setInput reads whatever content the service holds once the dialog call returns.
	 */
	private void refresh() {
		Utils.runInProgressDialog("Refreshing content", IProgressMonitor.UNKNOWN, StandardScriptsService.instance::refresh);
		setInput();
	}

	private void search() {
		datatable.setSearchRows(tb.getSearchQuery());
	}

	/**
	 * The list passed in is ignored; the preview follows the table's single current selection and
	 * is cleared when nothing is selected.
	 */
	private void handleTrackingSelection(List<SfdcScriptsItem> items) {
		SfdcScriptsItem item = datatable.getSelection();
		if (item == null) {
			txtPreview.setText("");
		} else {
			txtPreview.setText(item.getScript());
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	@Override
	public void dispose() {
		subs.unsubscribe();
		super.dispose();
	}
	
	/**
	 * The selection is read once when this method runs, and every action below uses that list.
	 * Copy to Editor uses only the first item, and its type text must exactly match a ScriptType
	 * constant name for valueOf to succeed.
	 */
	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add("Refresh", this::refresh);		
		mgr.separator();
		
		List<SfdcScriptsItem> selections = datatable.getSelections();

		if (!selections.isEmpty()) {
			mgr.add(Utils.newAction("Copy to Editor", () -> ExecutionUtils.insertScriptIntoEditor(null, ScriptType.valueOf(selections.get(0).getType()), selections.get(0).getScript())));
			
			MenuManager mgrConns = new MenuManager("Execute In");
			// One submenu entry is added per connection, in sortConnections order. Each entry runs
			// every selected script in selection order, and each run is labelled with the script's
			// title.
			ConnectionService.INSTANCE.sortConnections().forEach(conn  ->{
				mgrConns.add(Utils.newAction(conn.getName(), () -> {
					for (SfdcScriptsItem sel: selections) {
						ExecutionUtils.executeScript("Std script [" + sel.getTitle() + "]", conn, sel.getScript());
					}
				}));
			});
			mgr.add(mgrConns);
		}
	}
	
	
	@Override
	public boolean setFocus() {
		return Utils.setFocus(datatable);
	}

}
