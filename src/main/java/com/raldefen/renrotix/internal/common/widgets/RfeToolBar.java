/*
 * Builds a flat SWT tool bar whose helper methods append buttons, drop-down menus, search fields,
 * status labels, pagination and object or filter menus, each returning the new item or the bar
 * itself for chaining. Text fields, labels and other controls are hosted inside separator items
 * that are given a fixed width. A status label and an optional execution indicator let callers run
 * work through a Refresher, show progress text, flag errors that revert after a delay, and cancel
 * through the stored progress monitor. Search fields are kept in a map by id so later calls can
 * read them back, and the separatorAdded flag stops two separators from appearing in a row.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.TextSearch;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerDialog2;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerService;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectsFilter;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.model.ObjectPickerEntry;
import com.raldefen.renrotix.internal.connection.ComboConnOptions;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.AdhocJob;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RfeToolBar extends ToolBar {
	/**
	 * Width given to a search field's host item when the caller passes no width.
	 */
	private static final int DEFAULT_SEARCH_WIDTH = 125;
	/**
	 * Search fields by id. addSearch files a blank id under "default", and the getters read the
	 * "default", "data" and "fields" keys used by addSearch, addSearchRows and addSearchCols. A
	 * second field with the same id replaces the first in the map.
	 */
	private Map<String, Text> texts = new HashMap<>();
	private CLabel lblStatus;
	/**
	 * Created only by addPagination; setMaxPages and changePage write to it, so they depend on
	 * that call having run first.
	 */
	private CLabel lblPageStatus;  
	/**
	 * Both counters start at 1, so until setMaxPages raises maxPages the page buttons have no
	 * other page to move to.
	 */
	private int currentPage = 1;
	private int maxPages = 1;
	private Consumer<Integer> pageConsumer;
	/**
	 * True right after separator() adds one. Each method that adds an item, label or field resets
	 * it, so repeated separator() calls with nothing in between give a single separator; spacer()
	 * leaves it unchanged.
	 */
	private boolean separatorAdded;
	private Point trSize;
	/**
	 * Last text passed to setStatus. setStatusError does not change it, so the delayed restore
	 * after an error shows this text again.
	 */
	private String status;
	/**
	 * refresher and executionIcon are set only by addStatus with executingStatus true; monitor is
	 * set by the job that is running.
	 */
	private Refresher refresher;
	private IProgressMonitor monitor;
	private ToolItem executionIcon;
	/**
	 * Menu item made by addGridFilters, whose text shows the active filter;
	 * setFilterStatus(String) does nothing while it is null.
	 */
	private ToolItem gridFilterMenuItem;
	
	public RfeToolBar(Composite parent) {
		this(parent, true);
	}
	
	public RfeToolBar(Composite parent, boolean fill) {
		super(parent, SWT.FLAT | SWT.RIGHT | SWT.SHADOW_OUT);
		// With fill true the bar spans the cell and grabs extra horizontal space; with false it
		// stays left-aligned at its own size.
		if (fill) {  
			setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false, 1, 1));
		} else {
			setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, false, false, 1, 1));		
		}
		
		// The preferred size is taken here, while the bar holds no items yet.
		trSize = computeSize(SWT.DEFAULT, SWT.DEFAULT);
        setSize(trSize);
	}
	
	public ToolItem addMenuRefresh(Consumer<RfeMenuManager> mgrConsumer) {
		 return addMenu("Refresh", "icons2/buildLoadChanges.png", null, mgrConsumer);
	}
	
	public ToolItem addMenuActions(Consumer<RfeMenuManager> mgrConsumer) {
		return addMenu("Actions", "icons2/more.png;icons2/more_dark.png", null, mgrConsumer);
	}
	
	public ToolItem addMenu(String label, String image, Consumer<RfeMenuManager> mgrConsumer) {
		return addMenu(label, image, null, mgrConsumer);
	}
		
	/**
	 * With a null defaultAction every click opens the menu; layout(true) places the newly added
	 * item.
	 */
	public ToolItem addMenu(String label, String image, Runnable defaultAction, Consumer<RfeMenuManager> mgrConsumer) {
		separatorAdded = false;
		ToolItem item = newToolItemMenu(this, label, image, defaultAction, mgrConsumer);	
		layout(true);
		return item;
	}
	
	public RfeToolBar separator() {
		// Skips when the last addition was already a separator, so a section never shows a doubled
		// divider.
		if (separatorAdded) return this;
		newToolItemSeparator(this);
		separatorAdded = true;
		return this;
	}
	
	public RfeToolBar spacer() {
		newToolItemSpacer(this, 3);
		return this;
	}
	
	public ToolItem buttonSettings(Runnable run) {
		return button("icons2/gearPlain.png", "Settings", "Shows the settings dilaog", run);
	}
		
	public ToolItem help(String title, String url) {
		separatorAdded = false;
		// A click opens the url in an internal browser titled "<title> Help".
		return newToolItemButton(this, null, "Open online help url", "help.png", () -> Utils.openUrlInternally(title + " Help", url), SWT.RIGHT);
	}
	
	public ToolItem buttonSettings(String label, String tooltip, Runnable run) {
		return button("icons2/gearPlain.png", label, tooltip, run);
	}
	
	public ToolItem buttonManage(String label, String desc, Runnable run) {
		return button("icons2/settings.png;icons2/settings_dark.png", label, desc, run);
	}	
	
	public ToolItem buttonRefresh(Runnable run) {
		return button("icons2/buildLoadChanges.png", "Refresh", "Refreshes the contents of the grid", run);
	}	
	
	public ToolItem buttonRefreshNoLabel(Runnable run) {
		return button("icons2/buildLoadChanges.png", null, "Refreshes the contents of the grid", run);
	}	
		
	public ToolItem buttonAddRow(Runnable run) {
		return button("table_row_add.png", "Add", "Adds new rows to the table", run);
	}	
	
	public ToolItem buttonFilter(Runnable runner) {
		return buttonFilter(null, "Shows the filter dialog", runner);
	}
	
	public ToolItem buttonFilter(String label, String tooltip, Runnable runner) {
		return button("icons2/filter.png;icons2/filter_dark.png", label, tooltip, runner);
	}
	
	public ToolItem buttonEdit(Runnable runner) {
		return buttonEdit("Edit", "Edits the selected record", runner);
	}
	
	public ToolItem buttonEdit(String label, String tooltip, Runnable runner) {
		return button("icons2/edit.png;icons2/edit_dark.png", label, tooltip, runner);
	}
	
	public ToolItem button(String image, String tooltip, Runnable runner) {
		return button(image, null, tooltip, runner);
	}
	
	public ToolItem button(String image, String label, String tooltip, Runnable runner) {	
		separatorAdded = false;
		return newToolItemButton(this, label, tooltip, image, runner);	
	}
	
	
	private ToolItem newToolItemButton(ToolBar toolBar, String text, String tooltip, String image, final Runnable run) {
		return newToolItemButton(toolBar, text, tooltip, image, run, SWT.NONE);
	}
	
	private ToolItem newToolItemButton(ToolBar toolBar, String text, String tooltip, String image, final Runnable run, int style) {
		// Each button is a plain push item. Null text or tooltip becomes an empty string, and an
		// image is set only when a path is given.
		ToolItem toolItem = new ToolItem(toolBar, SWT.NONE);
		
		toolItem.setText(Dtils.emptyIfNull(text));
		if (image != null) {
			toolItem.setImage(UIResources.getImage(image));
		}
		
		// The runnable runs on every selection and receives nothing from the event.
		toolItem.addSelectionListener(Utils.newSelectionAdapter(e -> run.run()));
		toolItem.setToolTipText(Dtils.emptyIfNull(tooltip));
		return toolItem;
	}
	
	public RfeToolBar addStatus(String status) {
		return addStatus(status, false, 350);
	}
	
	public RfeToolBar addStatus(String status, boolean executingStatus) {
		return addStatus(status, executingStatus, 350);
	}
	
	public RfeToolBar addStatus(String status, int width) {
		return addStatus(status, false, width);
	}
	
	public RfeToolBar addStatus(String status, boolean executingStatus, int width) {
		// With executingStatus a cancel indicator button is placed before the label and a
		// Refresher is created; runInJob and runInJobInWidget need both.
		if (executingStatus) {
			executionIcon = button("ch_cancel_disabled.gif", "Execution status indicator", () -> cancelExecution());
			refresher = new Refresher();
		}
		
		lblStatus = newToolItemLabel(this, status, width);
		separatorAdded = false;
		return this;
	}
	
	/**
	 * Acts only while the refresher reports a running job: it marks the monitor stored by that job
	 * as cancelled and puts back the idle icon. The job must check the monitor itself to stop.
	 */
	private void cancelExecution() {
		if (refresher.isRunning()) {
			monitor.setCanceled(true);
			executionIcon.setImage(UIResources.getImage("ch_cancel_disabled.gif"));
		}
	}
	
	/**
	 * Needs an earlier addStatus with executingStatus true, since refresher and executionIcon come
	 * from it. A new request while one is running is refused with an error status rather than
	 * queued.
	 */
	public void runInJob(String status, Consumer<IProgressMonitor> runner) {
		if (refresher.isRunning()) {
			setStatusError("Previous request is still running. Either cancel or wait for it to complete and try again.");
			return;
		}
		executionIcon.setImage(UIResources.getImage("icons2/suspend.png;icons2/suspend_dark.png"));
		setStatus(status);
		refresher.runInJob(status, monitor -> {
			try {
				// The monitor is stored before runner starts so cancelExecution can reach it; the
				// finally block restores the idle icon on the UI thread whether runner returns or
				// throws.
				this.monitor = monitor;
				runner.accept(monitor);
			} finally {
				Utils.syncExec(() -> executionIcon.setImage(UIResources.getImage("ch_cancel_disabled.gif")) );			
			}
		});
	}
	
	/**
	 * Same flow as runInJob, except the work goes to Refresher.runInExecutingWidget together with
	 * the given composite.
	 */
	public void runInJobInWidget(Composite comp, String status, Consumer<IProgressMonitor> runner) {
		if (refresher.isRunning()) {
			setStatusError("Previous request is still running. Either cancel or wait for it to complete and try again.");
			return;
		}
		executionIcon.setImage(UIResources.getImage("icons2/suspend.png;icons2/suspend_dark.png"));
		setStatus(status);
		refresher.runInExecutingWidget(comp, status, monitor -> {
			try {
				this.monitor = monitor;
				runner.accept(monitor);
			} finally {
				Utils.syncExec(() -> executionIcon.setImage(UIResources.getImage("ch_cancel_disabled.gif")) );
			}
		});
	}
	
	public CLabel addLabel(String label, int width) {
		separatorAdded = false;
		return newToolItemLabel(this, label, width);
	}
	
	public void setStatus(String status) {
		// The text is stored even when there is no live label, so a later error restore can still
		// use it.
		this.status = status;
		if (lblStatus == null || Utils.isDisposed(lblStatus)) return;
		// Goes through Utils.syncExec so job code can call this; it also clears the image and
		// colour that setStatusError leaves behind.
		Utils.syncExec(() -> {
			lblStatus.setText(Dtils.emptyIfNull(status));
			lblStatus.setImage(null);
			lblStatus.setToolTipText(status);
			lblStatus.setForeground(UIResources.getColorTextFg());
		});
	}
	
	public Text addSearch(String id, String placeholder, String tooltip, Consumer<String> consumer) {
		return addSearch(id, placeholder, tooltip, consumer, null);
	}
	
	public Text addSearch(String id, String placeholder, String tooltip, Consumer<String> consumer, Consumer<String> enterConsumer) {
		return addSearch(id, placeholder, tooltip, DEFAULT_SEARCH_WIDTH, consumer, enterConsumer);
	}
	
	public Text addSearch(String id, String placeholder, String tooltip, int width, Consumer<String> consumer, Consumer<String> enterConsumer) {
		Text txtSearch =  newToolItemTextSearch(this, placeholder, tooltip, width, consumer, enterConsumer);
		// Example: addSearch(null, ...) files the field under "default", where getSearchQuery()
		// and setSearchText read it.
		texts.put(Dtils.firstNotBlank(id, "default"), txtSearch);
		separatorAdded = false;
		return txtSearch;
	}
	
	public ToolItem addControl(Control control, int width) {
		ToolItem item = newControl(this, control, width);
		separatorAdded = false;
		return item;
	}
	
	/**
	 * Adds the previous button, the page label in its host item, then the next button; each button
	 * calls changePage with a step of -1 or +1.
	 */
	public RfeToolBar addPagination(Consumer<Integer> pageConsumer) {
		
		this.pageConsumer = pageConsumer;
	    
		button("previous.png", null, () -> changePage(-1));
	    ToolItem sep = new ToolItem(this, SWT.SEPARATOR);
	    lblPageStatus = new CLabel(this, SWT.CENTER);
	    // The label is packed with wide placeholder text so it has a size before it is placed in
	    // the host item of width 90 and given its real text.
	    lblPageStatus.setText("Page 99 of 99");
	    sep.setWidth(90);
	    
	    lblPageStatus.pack();
	    sep.setControl(lblPageStatus);
		lblPageStatus.setText("Page 1 of 1");
	    lblPageStatus.layout();
	    button("next.png", null, () -> changePage(1));
	    separatorAdded = false;
	    
		return this;
	}
	
	/**
	 * Sets how many pages the next-page button can step through, and shows it on the page label.
	 */
	public void setMaxPages(int maxPages) {
		// The label shows the current page, which this method leaves unchanged.
		this.maxPages = maxPages;
		lblPageStatus.setText("Page " + currentPage + " of "  + maxPages);
	}
	
	/**
	 * The new page comes from Dtils.getInt with bounds 1 and maxPages. When it equals the current
	 * page, for example when pressing previous on page 1, nothing is updated and pageConsumer is
	 * not called. From page 2 of 5, next gives 3, the label reads "Page 3 of 5", and only then
	 * does pageConsumer receive 3.
	 */
	private void changePage(int page) {
		int newCurrentPage = Dtils.getInt(currentPage + page, 1, maxPages);
		if (currentPage == newCurrentPage) return;
		
		currentPage = newCurrentPage;
		lblPageStatus.setText("Page " + currentPage + " of "  + maxPages); 
		pageConsumer.accept(currentPage);
		
	}
	
	/**
	 * SWT widget constructors reject subclasses unless checkSubclass is overridden; the empty body
	 * lets this class extend ToolBar.
	 */
	@Override
	protected void checkSubclass() {
		// disable subclass check
	}
	public String getSearchQuery() {
		return getSearchQuery("default");
	}
	
	public String getSearchDataQuery() {
		return getSearchQuery("data");
	}
	
	public String getSearchFieldsQuery() {
		return getSearchQuery("fields");
	}
	
	/**
	 * Looks up the field stored under type and returns null when Utils.isDisposed reports it
	 * disposed; otherwise it returns the text with surrounding whitespace trimmed.
	 */
	public String getSearchQuery(String type) {
		Text text = texts.get(type);
		return Utils.isDisposed(text) ? null : text.getText().trim();
	}
	
	private void newToolItemSeparator(ToolBar toolBar) {
		new ToolItem(toolBar, SWT.SEPARATOR);
	}
	
	/**
	 * A click on the arrow, or anywhere on the item when there is no default action, builds a new
	 * menu each time and shows it at the item's bottom-left corner, converted to display
	 * coordinates; any other click runs defaultAction.
	 */
	private ToolItem newToolItemMenu(ToolBar toolBar, String label, String image, Runnable defaultAction, final Consumer<RfeMenuManager> mgrConsumer) {
		final ToolItem menuItem = new ToolItem(toolBar, SWT.DROP_DOWN | SWT.WRAP);
		menuItem.setText(Dtils.emptyIfNull(label));
		menuItem.setImage(UIResources.getImage(image));
		menuItem.addListener(SWT.Selection, event -> {
			if (event.detail == SWT.ARROW || defaultAction == null) {
				Rectangle rect = menuItem.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBar.toDisplay(pt);
				MenuManager menuMgr = new MenuManager();	
				Menu menu = menuMgr.createContextMenu(Utils.getMainShell());
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
				// The menu is already visible when mgrConsumer fills it through the RfeMenuManager
				// wrapper.
				mgrConsumer.accept(new RfeMenuManager(menuMgr, menu));
				
				// Each menu built here is disposed by a job named "Menu Dispose", which runs the
				// dispose on the UI thread inside Dtils.runQuietly.
				Utils.runInJob("Menu Dispose", true, 60000, monitor -> {
					Dtils.runQuietly(() -> Utils.syncExec(() -> menu.dispose()));
				});
			} else {
				defaultAction.run();
			}
		}); 
		return menuItem;
	}
	
	private Text newToolItemTextSearch(ToolBar toolBar, String message, String tooltip, int width, Consumer<String> consumer, Consumer<String> enterConsumer) {
		// The field sits in a separator item of the given width, with 2-pixel spacer items on both
		// sides. consumer goes to TextSearch; enterConsumer, when given, receives the whole text
		// each time Enter is pressed.
		newToolItemSpacer(toolBar, 2);
		
		ToolItem sep = new ToolItem(toolBar, SWT.SEPARATOR);
		Text text = new TextSearch(toolBar, consumer);
	    text.setMessage(message);
	    text.setToolTipText(Dtils.emptyIfNull(tooltip));
	    
	    text.pack();
	    sep.setWidth(width);
	    sep.setControl(text);
		
	    newToolItemSpacer(toolBar, 2);	    
		if (enterConsumer != null) {
			text.addKeyListener(Utils.newKeyPressedAdapter(e -> {
				if (Utils.isEnterKey(e)) enterConsumer.accept(text.getText());
			}));
		}
		
		return text;
	}
	
	/**
	 * The control is packed and hosted in a separator item of the given width; the caller gets
	 * that item back, not the control.
	 */
	private ToolItem newControl(ToolBar toolBar, Control control, int width) {		
		ToolItem sep = new ToolItem(toolBar, SWT.SEPARATOR);
	    control.pack();
	    sep.setWidth(width);
	    sep.setControl(control);
		return sep;
	}
		
	private CLabel newToolItemLabel(ToolBar toolBar, String message, int width) {
		ToolItem sep = new ToolItem(toolBar, SWT.SEPARATOR);		
		
		CLabel text = new CLabel(toolBar, SWT.NONE);		
		text.setText(Dtils.emptyIfNull(message));		
	    text.pack();
	    
	    // Double-clicking any label made here copies its current text to the clipboard.
	    text.addMouseListener(Utils.newMouseDoubleClickListener(() -> {
	    	Utils.copyToClipboard(text.getText());
	    }));
	    
	    text.setForeground(UIResources.getColorTextFg());
	    sep.setWidth(width);
	    sep.setControl(text);
	    
	    return text;
	}

	/**
	 * A spacer is an empty Label hosted in a separator item of the given width.
	 */
	private void newToolItemSpacer(ToolBar toolBar, int width) {
		ToolItem sep = new ToolItem(toolBar, SWT.SEPARATOR);
	    Label text = new Label(toolBar, SWT.NONE);	    
	    text.pack();
	    sep.setWidth(width);
	    sep.setControl(text);
	}
	
	public Text addSearch(Consumer<String> consumer) {
		return addSearch("default", "Search in Grid", "Search in Grid", consumer, null);
	}
	
	public Text addSearchRows(Consumer<String> consumer) {
		return addSearchRows(consumer, null);
	}
	
	public Text addSearchRows(Consumer<String> consumer, Consumer<String> enterConsumer) {
		return addSearch("data", "Search in Grid", "Search in Grid", consumer, enterConsumer);
	}
	
	public Text addSearchCols(Consumer<String> consumer) {
		return addSearch("fields", "Filter columns", "Filter columns", consumer, null);
	}
	
	public RfeToolBar  addStatus() {
		return addStatus(null);
	}
	
	/**
	 * Starting state: with a blank key, initialValue decides and null means unchecked. With a key
	 * whose stored value is true, a null initialValue checks the item and calls consumer(true) at
	 * once, while an explicit false leaves it unchecked without reading the preference or calling
	 * consumer. After that, each toggle saves the new state under the key, when there is one, and
	 * then passes it to consumer.
	 */
	public ToolItem buttonToggle(String image, String label, String tooltip, Boolean initialValue, String persistenceKey, Consumer<Boolean> consumer) {
		ToolItem toolItem = new ToolItem(this, SWT.CHECK);
		toolItem.setText(Dtils.emptyIfNull(label));
		if (Dtils.isBlank(persistenceKey)) {
			toolItem.setSelection(Dtils.firstNotNull(initialValue, false));
		} else {
			toolItem.setSelection(initialValue == null ? Preferences.getBoolean(persistenceKey, false) : initialValue);
			if (initialValue == null) consumer.accept(Preferences.getBoolean(persistenceKey, false));
		}
		toolItem.setImage(UIResources.getImage(image));
		toolItem.addSelectionListener(Utils.newSelectionAdapter(e -> {
			boolean state  = toolItem.getSelection();
			if (Dtils.isNotBlank(persistenceKey)) Preferences.setBoolean(persistenceKey, state);
			consumer.accept(state);
		}));		
		toolItem.setToolTipText(Dtils.emptyIfNull(tooltip));
		separatorAdded = false;
		return toolItem;
	}

	public ToolItem buttonSave(Runnable run) {
		return buttonSave("Save", run);
	}
	
	public ToolItem buttonPin(Runnable run) {
		return buttonPin(null, run);
	}
		
	public ToolItem buttonSave(String label, Runnable run) {
		return button("icons2/menu-saveall.png;icons2/menu-saveall_dark.png", label, "Saves the changes", run);
	}
		
	public ToolItem buttonPin(String label, Runnable run) {
		return button("icons2/pin_tab.png;icons2/pin_tab_dark.png", label, "Pin the view", run);
	}
	
	public ToolItem buttonExecute(Runnable run) {
		 return buttonExecute("Execute", "Executes selection action", run);
	}
	
	public ToolItem buttonExecute(String label, String tooltip, Runnable run) {
		return button("icons2/Execute.png;icons2/Execute_dark.png", label, tooltip, run);
	}
	
	public ToolItem buttonDelete(Runnable run) {
		return buttonDelete("Delete", "Deletes selected records", run);
	}
	
	public ToolItem buttonDelete(String label, String tooltip, Runnable run) {
		return button("icons2/cancel.png;icons2/cancel_dark.png", label, tooltip, run);
	}
	
	public ToolItem buttonRun(Runnable run) {
		return button("icons2/Execute.png;icons2/Execute_dark.png", "Run", "Runs selected record", run);
	}
	
	public ToolItem buttonSearch(String tooltip, Runnable run) {
		return button("icons2/shortcutFilter.png;icons2/shortcutFilter_dark.png", "Search", tooltip, run);
	}
	
	public ToolItem buttonNew(String label, String tooltip, Runnable run) {
		return button("icons2/createNewProject.png;icons2/createNewProject_dark.png", label, tooltip, run);
	}
	
	public ToolItem buttonNew(Runnable run) {
		 return buttonNew("New", "Adds new record to the table", run);
	}
	
	public ToolItem buttonNewRow(String label, String tooltip, Runnable run) {
		return button("icons2/createNewProject.png;icons2/createNewProject_dark.png", label, tooltip, run);
	}
	
	public ToolItem buttonDeleteRows(Runnable run) {
		return button("icons2/cancel.png;icons2/cancel_dark.png", "Delete", "Deletes selected records", run);
	}
	
	public ToolItem buttonRemove(Runnable run) {
		return buttonRemove("Remove", "Remove selected records", run);
	}
	
	public ToolItem buttonRemoveAll(Runnable run) {
		return buttonRemove("Remove All", "Remove all records", run);
	}
	
	public ToolItem buttonRemove(String label, String tooltip, Runnable run) {
		return button("icons2/cancel.png;icons2/cancel_dark.png", label, tooltip, run);
	}
	
	public ToolItem buttonRemoveAll(String label, String tooltip, Runnable run) {
		return button("delete_all.png", label, tooltip, run);
	}
	
	
	public ToolItem buttonMoveUp(Runnable run) {
		return button("move-up.png", "Move Up", "Moves selected records up", run);
	}
	
	public ToolItem buttonMoveDown(Runnable run) {
		return button("select_next.png", "Move Down", "Moves selected records down", run);
	}
	
	public ToolItem buttonLookup(Runnable run) {
		 return button("insp_sbook.gif", null, "Allows you to lookup record", run);
	}

	public ToolItem buttonClone(Runnable run) {
		return buttonClone("Clones selected records", run);
	}
	
	public ToolItem buttonClone(String tooltip, Runnable run) {
		return buttonClone("Clone", tooltip, run);
	}
	
	public ToolItem buttonClone(String label, String tooltip, Runnable run) {
		return button("icons2/duplicate.png;icons2/duplicate_dark.png", label, tooltip, run);
	}
		
	public ToolItem buttonHelp(Runnable run) {
		 return button("linkto_help.gif", "Shows help associated with content", run);
	}
		
	public ToolItem buttonValidate(Runnable run) {
		 return button("icons2/commit.png;icons2/commit_dark.png", "Validate", "Validates contents of the table", run);
	}
	
	public void setStatusError(String msg) {
		// Returns early, without the beep, when there is no live status label; otherwise the
		// message also goes to Utils.setStatusError.
		if (lblStatus == null || Utils.isDisposed(lblStatus)) return;
		Utils.beep();
		Utils.setStatusError(msg);
		
		lblStatus.setText(Dtils.emptyIfNull(msg));
		lblStatus.setToolTipText(Dtils.emptyIfNull(msg));
		lblStatus.setImage(UIResources.getImage("icons2/notificationError.png"));		
		lblStatus.setForeground(UIResources.getColorErrorFg());
		
		// Only a non-blank message schedules an AdhocJob with delay 15000 that calls setStatus
		// with the stored status and restores the normal look; a blank message keeps the error
		// styling until the next setStatus.
		if (Dtils.isNotBlank(msg)) {
			new AdhocJob(() -> setStatus(status), true).schedule(15000);
		}
	}
	
	public void setSearchText(String query) {
		// Writes into the field filed under "default"; setSearchDataQuery does the same for
		// "data".
		Text text = texts.get("default");
		Utils.setText(text, query);
	}
	
	public void setSearchDataQuery(String query) {
		Text text = texts.get("data");
		Utils.setText(text, query);
	}
	
	public ToolItem buttonRevert(Runnable runner) {
		return buttonRevert("Revert", "Reverts the changes from selected records/cells", runner);
	}	
	
	public ToolItem buttonRevert(String label, String tooltip, Runnable runner) {
		return button("icons2/undo.png;icons2/undo_dark.png", label, tooltip, runner);
	}
	
	
	public void menuSelectObject(Supplier<Connection> conn, ObjectPickerOptions2 options, Supplier<List<SobjectSummary>> currentSelectionProvider, Consumer<List<SobjectSummary>> consumer) {
		// Sets the caller's options object to single selection before the menu is built.
		options.setMulti(false);
		addSelectObjectMenu("Select Object", conn, options, currentSelectionProvider, consumer);
	}

	
	public void menuSelectObjects(Supplier<Connection> conn, ObjectPickerOptions2 options, Supplier<List<SobjectSummary>> currentSelectionProvider, Consumer<List<SobjectSummary>> consumer) {
		menuSelectObjects("Select Objects", conn, options, currentSelectionProvider, consumer);
	}
	
	
	public void menuSelectObjects(String label, Supplier<Connection> conn, ObjectPickerOptions2 options, Supplier<List<SobjectSummary>> currentSelectionProvider, Consumer<List<SobjectSummary>> consumer) {
		// Sets the caller's options object to multiple selection before the menu is built.
		options.setMulti(true);
		addSelectObjectMenu(label, conn, options, currentSelectionProvider, consumer);
	}
	
	private void addSelectObjectMenu(String label, Supplier<Connection> conn, ObjectPickerOptions2 options, Supplier<List<SobjectSummary>> currentSelectionProvider, Consumer<List<SobjectSummary>> consumer) {
		// Clicking the item body opens the picker dialog, while the arrow shows a menu built from
		// the current selection and the picker history. The current-selection part appears only
		// when a provider is given, and "Clear Current Selection" appears only when the selection
		// is not empty and the options allow an empty result; it passes an empty list.
		addMenu(label, "icons2/object_scala.png", () -> selectObjects(conn, options, currentSelectionProvider, consumer), mgr -> {
			if (currentSelectionProvider != null) {
				List<SobjectSummary> sels = Utils.initList(currentSelectionProvider.get());
				if (sels.isEmpty()) {
					mgr.add("Current Selection: <none>");
				} else {
					mgr.add("Current Selection: " + getObjectSelectionLabel(conn, sels));
					if (options.isEmptyOk()) {
						mgr.add("Clear Current Selection", () -> acceptObjectsSelection(new ArrayList<>(), consumer));						
					}
				}
			
				mgr.separator();
			}
			
			// In multi mode each history entry becomes one item, with its object names resolved
			// through the connection and entries that resolve to nothing skipped. In single mode
			// the objects of all entries are combined, duplicates are removed by equals, and each
			// object gets its own item.
			if (options.isMulti()) {
				for (ObjectPickerEntry entry : ObjectPickerService.instance.getSelections()) {
					List<SobjectSummary> sobjs = conn.get().getSobjectSummaries(entry.getSobjects(), true);			
					if (!sobjs.isEmpty()) {
						mgr.add(getObjectSelectionLabel(conn, sobjs), () -> acceptObjectsSelection(sobjs, consumer));
					}
				}
			} else {
				List<SobjectSummary> sobjs = new ArrayList<>();
				for (ObjectPickerEntry entry : ObjectPickerService.instance.getSelections()) {
					sobjs.addAll(conn.get().getSobjectSummaries(entry.getSobjects(), true));
				}
				sobjs = sobjs.stream().distinct().collect(Collectors.toList());
				for (SobjectSummary sobj : sobjs) {
					mgr.add(getObjectSelectionLabel(conn, Dtils.listOf(sobj)), () -> acceptObjectsSelection(Dtils.listOf(sobj), consumer));
				}
			}
			
			mgr.separator();
			mgr.add("Clear History", () -> clearHistory());
		});
	}
	
	/**
	 * History is cleared only after the user confirms the question dialog.
	 */
	private void clearHistory() {
		if (!Utils.openQuestion("Clear Object Selection History?", "Are you sure you want to clear the Object selection history?")) return;
		ObjectPickerService.instance.clearHistory();
	}

	
	/**
	 * Lists of three or fewer objects give their labels joined by ", ". Longer lists give the
	 * first chunk from Utils.splitList with size 3, then the count of the rest, so five objects
	 * end with " and 2 others".
	 */
	private String getObjectSelectionLabel(Supplier<Connection> conn, List<SobjectSummary> sobjs) {
		int maxObjsLabels = 3;
		if (sobjs.size() > maxObjsLabels) {
			return Utils.splitList(sobjs, 3).get(0).stream()
					.map(s -> s.getUILabel())
					.collect(Collectors.joining(", ")) 
					+ " and " + (sobjs.size() - maxObjsLabels) + " others";
		} else {
			return sobjs.stream()
					.map(s -> s.getUILabel())
					.collect(Collectors.joining(", ")) ;
		}		
	}
	
	/**
	 * Default action of the object menu; a selection that is accepted also goes through
	 * acceptObjectsSelection, which records it in the history.
	 */
	private void selectObjects(Supplier<Connection> conn, ObjectPickerOptions2 options, Supplier<List<SobjectSummary>> currentSelectionProvider, Consumer<List<SobjectSummary>> consumer) {
		List<SobjectSummary> sels = selectObjects(conn, options, currentSelectionProvider);
		// A cancelled dialog gives null, which never reaches the consumer. When empty is not
		// allowed, an empty result does not either.
		if (sels == null || (!options.isEmptyOk() && Dtils.isBlank(sels))) return;
		acceptObjectsSelection(sels, consumer);
	}
	
	/**
	 * Before the dialog opens, the current selection is resolved again by name through the
	 * connection, and names it cannot resolve are dropped. The result is null unless the dialog
	 * returns OK.
	 */
	private List<SobjectSummary> selectObjects(Supplier<Connection> conn, ObjectPickerOptions2 options, Supplier<List<SobjectSummary>> currentSelectionProvider) {
		Connection connection = conn.get();
		
		if (currentSelectionProvider != null && currentSelectionProvider.get() != null) {
			List<SobjectSummary> sels = currentSelectionProvider.get().stream()
					.map(sobj -> connection.getSobjectSummary(sobj.getName()))
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			options.setSelectedObjects(sels);
		}
		
		ObjectPickerDialog2 dialog = new ObjectPickerDialog2(Utils.getMainShell(), conn.get(), options);
		if (!Utils.isOk(dialog.open())) return null;
				
		return dialog.getSelections();
	}

	private void acceptObjectsSelection(List<SobjectSummary> sels, Consumer<List<SobjectSummary>> consumer) {
		// Every accepted selection, including the empty list from a clear, is added to the picker
		// history before consumer sees it.
		ObjectPickerService.instance.addSelections(sels);
		consumer.accept(sels);
	}

	public void buttonExpandAll(Runnable runner) {
		button("expand_all.png", null, "Expands all tree nodes", runner);
	}
	
	public void buttonCollapseAll(Runnable runner) {
		button("icons2/collapseall.png;icons2/collapseall_dark.png", null, "Collapses all tree nodes", runner);
	}	
	
	public void addGridFilters(List<DatatableFilter> filters, Supplier<DatatableFilter> currentFilterProvider, Consumer<DatatableFilter> filterConsumer) {
		// An empty list adds no menu at all, while the supplier version below always adds one.
		if (filters.isEmpty()) return;
		addGridFilters(() -> filters, currentFilterProvider, filterConsumer);		
	}
	
	
	public void addGridFilters(Supplier<List<DatatableFilter>> filtersProvider, Supplier<DatatableFilter> currentFilterProvider, Consumer<DatatableFilter> filterConsumer) {
		// The menu is rebuilt from both providers each time it opens. "Clear Filter" is shown only
		// while a current filter exists; it empties the item text and passes null to
		// filterConsumer.
		gridFilterMenuItem = addMenu(null, "icons2/filter.png;icons2/filter_dark.png", null, mgr -> {
			DatatableFilter currentFilter = currentFilterProvider.get();
			if (currentFilter != null) {
				mgr.add("Clear Filter", "icons2/cancel.png;icons2/cancel_dark.png", () -> {
					gridFilterMenuItem.setText("");
					filterConsumer.accept(null);					
				});
				
				mgr.separator();
			}
			
			for (DatatableFilter filter : filtersProvider.get()) {
				// A blank name or "-" becomes a separator, a filter with children becomes a
				// submenu, and any other filter becomes a plain item. Choosing child "Open" under
				// parent "Status" sets the text to "Viewing: Status" and passes the child to
				// filterConsumer.
				if (Dtils.isBlank(filter.getName()) || filter.getName().equals("-")) {
					mgr.separator();
				} else if (!filter.getChildren().isEmpty()) {
					mgr.addMenu(filter.getName(), null, childMgr -> {
						for (DatatableFilter child : filter.getChildren()) {
							childMgr.add(child.getName(), () -> {
								gridFilterMenuItem.setText("Viewing: " + filter.getName());							
								filterConsumer.accept(child);
							});
						}
					});
				} else {
					mgr.add(filter.getName(), () -> {
						gridFilterMenuItem.setText("Viewing: " + filter.getName());
						filterConsumer.accept(filter);
					});
				}
			}
			
		});
	}
	
	
	public ToolItem buttonUnselect(Runnable run) {
		return button("", "Unselect", "Unselects highlighted entries", run);
	}
	
	public ToolItem buttonSelect(Runnable run) {
		return button("icons2/checkmark.png;icons2/checkmark_dark.png", "Select", "Select highlighted entries", run);
	}
	
	public ComboConns addConnections(Connection conn) {
		// The connection combo is hosted in an item of width 150.
		ComboConns conns = new ComboConns(this, conn);
		addControl(conns, 150);
		return conns;
	}
	
	public ComboConns addConnections(Connection conn, ComboConnOptions options) {
		ComboConns conns = new ComboConns(this, conn, options);
		addControl(conns, 150);
		return conns;
	}
	
	public void setFilterStatus(String status) {
		// Does nothing until addGridFilters has created the item.
		if (gridFilterMenuItem != null) {
			gridFilterMenuItem.setText(Dtils.emptyIfNull(status));
		}
	}
	
	public void addObjectsFilterMenu(Connection conn, boolean showLabel, Supplier<ObjectsFilter> filterSupplier, Consumer<ObjectsFilter> consumer) {
		// The menu is rebuilt from the filter supplier each time it opens. Each check calls the
		// matching setter and passes what it returns to consumer. Without a connection, the
		// Favorites and Source groups are left out.
		addMenu(showLabel ? "Filter" : null, "icons2/filter.png;icons2/filter_dark.png", null, mgr -> {
			ObjectsFilter filter = filterSupplier.get();
			if (conn != null) {
				mgr.addCheck("Favorites", filter.isShowFavorites(), checked -> consumer.accept(filter.setShowFavorites(checked)));					
				mgr.separator();
			}
			
			mgr.add("Category:");
			
			mgr.addCheck("Standard Data", filter.isShowStandardData(), checked -> consumer.accept(filter.setShowStandardData(checked)));					
			mgr.addCheck("Metadata", filter.isShowMetadata(), checked -> consumer.accept(filter.setShowMetadata(checked)));					
			mgr.addCheck("Custom Data", filter.isShowCustomData(), checked -> consumer.accept(filter.setShowCustomData(checked)));					
			mgr.addCheck("Custom Settings", filter.isShowCustomSettings(), checked -> consumer.accept(filter.setShowCustomSettings(checked)));					
			mgr.addCheck("Custom Metadata", filter.isShowCustomMetadata(), checked -> consumer.accept(filter.setShowCustomMetadata(checked)));					
			mgr.addCheck("History", filter.isShowHistory(), checked -> consumer.accept(filter.setShowHistory(checked)));					
			mgr.addCheck("Sharing", filter.isShowSharing(), checked -> consumer.accept(filter.setShowSharing(checked)));											
			mgr.addCheck("Platform Events", filter.isShowPlatformEvents(), checked -> consumer.accept(filter.setShowPlatformEvents(checked)));					
			mgr.addCheck("Change Event", filter.isShowChangeEvent(), checked -> consumer.accept(filter.setShowChangeEvent(checked)));		
			mgr.addCheck("Feed", filter.isShowFeed(), checked -> consumer.accept(filter.setShowFeed(checked)));					
			mgr.addCheck("Others", filter.isShowOthers(), checked -> consumer.accept(filter.setShowOthers(checked)));					
			
			if (conn != null) {
				mgr.separator();
								
				mgr.add("Source:");
				mgr.addCheck("Org Local", filter.isShowOrgLocal(), checked -> consumer.accept(filter.setShowOrgLocal(checked)));					
				mgr.addCheck("Managed Packages", filter.isShowNamespaced(), checked -> consumer.accept(filter.setShowNamespaced(checked)));					
			}
			
		});
	}
	
	public ToolItem addMenuFilter(Consumer<RfeMenuManager> mgr) {
		return addMenu(null, "icons2/filter.png;icons2/filter_dark.png", mgr);
	}
	
	public void setFilterStatus(ToolItem item, boolean enabled) {
		// Switches the item between the active-filter and plain filter images and leaves its text
		// unchanged.
		item.setImage(UIResources.getImage(enabled ? "icons2/activeFilter.png;icons2/activeFilter_dark.png" : "icons2/filter.png;icons2/filter_dark.png"));
	}
}
