/*
 * Shows the entries of one parsed debug log in a tree-mode datatable, with a toolbar holding a
 * search box, a filter dialog button and a colorize toggle. The include and exclude settings are
 * loaded from preferences in the constructor and saved again whenever the dialog is confirmed. The
 * table is filled only when init() first runs filter(). With no search or type filters it shows
 * the content's tree, and otherwise a flat list of the matching entries.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntriesFilter;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.renrotix.internal.debuglogs.model.LogEventType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DebugLogTreeWidget extends Composite implements Initable {
	/**
	 * Preference key under which the filter dialog's settings are stored as JSON, so they carry
	 * over to later widgets and sessions.
	 */
	private static final String PREF_KEY = "DebugLogTreeWidget.filters";
	private DebugLogContent content;
	private Datatable<DebugLogEntry> datatable;

	/**
	 * The list given to the table: the content's tree when nothing filters, otherwise the flat
	 * list of matches.
	 */
	private List<DebugLogEntry> entries;
	private DebugLogEntriesFilter filter;
	private DebugLogBgColorProvider bgColorProvider = new DebugLogBgColorProvider();
	private List<String> includeQueries = new ArrayList<String>();
	private List<String> excludeQueries = new ArrayList<String>();
	/**
	 * Guards init so that the first filtering pass, which fills the table, runs only once.
	 */
	private boolean initDone;

	private RfeToolBar tb;

	private String query;

	public DebugLogTreeWidget(Composite parent, DebugLogContent content) {
		super(parent, SWT.NONE);
		this.content = content;
		this.entries = content.getEntries();
		setLayout(new GridLayout(1, false));
		setLayoutData(Utils.newGridDataFilling());
		// Falls back to an empty filter when no saved settings exist.
		filter = Dtils.firstNotNull(Preferences.getJson(PREF_KEY, DebugLogEntriesFilter.class),
				new DebugLogEntriesFilter());
		createToolBar();
		createGrid();
	}

	@Override
	public void init() {
		if (initDone) {
			return;
		}
		initDone = true;
		filter();
	}

	private void createGrid() {
		DatatableOptions<DebugLogEntry> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTree(true);
		options.setChildrenPreKnown(true);
		options.setTableId(getClass().getCanonicalName());
		options.setBgColorProvider(bgColorProvider);
		options.setShowRowNums(false);
		// Type and Raw Details come from the entry's event type and raw details; the other columns
		// read single fields of the entry.
		options.addColumn("Type", DatatableColType.text, 400, (value) -> {
			return normalizeType(value.getEventType());
		});
		options.addColumn("Time", DatatableColType.text, 125, (value) -> {
			return value.getTimeText();
		});
		options.addColumn("Elapsed Time", DatatableColType.number, 125, (value) -> {
			return value.getUnitExecutionTime();
		});
		options.addColumn("Details1", DatatableColType.text, 200, (value) -> {
			return value.getDetails1();
		});
		options.addColumn("Details2", DatatableColType.text, 200, (value) -> {
			return value.getDetails2();
		});
		options.addColumn("Details3", DatatableColType.text, 200, (value) -> {
			return value.getDetails3();
		});
		options.addColumn("Raw Details", DatatableColType.text, 1500, (value) -> {
			return value.getDetails();
		});
		options.addColumn("Step#", DatatableColType.number, 100, (value) -> {
			return value.getEventNum();
		});
		datatable = new Datatable<>(this, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
	}

	/**
	 * Removes _BEGIN, _ENTRY and _STARTED wherever they occur in the enum name, so a name such as
	 * X_BEGIN is shown as X.
	 */
	private String normalizeType(LogEventType eventType) {
		String value = eventType.name();
		value = StringUtils.replace(value, "_BEGIN", StringUtils.EMPTY);
		value = StringUtils.replace(value, "_ENTRY", StringUtils.EMPTY);
		value = StringUtils.replace(value, "_STARTED", StringUtils.EMPTY);
		return value;
	}

	private void createToolBar() {
		tb = new RfeToolBar(this);
		// Each change in the search box reruns filter().
		tb.addSearch(null, "Search or #Line Num", "Search for Entries", v -> filter());
		tb.buttonFilter(this::showFilterDialog);
		tb.separator();
		// The toggle only switches highlighting in the color provider, so the rows stay the same
		// and the table is just redrawn. datatable may still be null here because the toolbar is
		// built before the grid.
		tb.buttonToggle(null, "Colorize", "Colorizes the entries", null, "debugLogViewer.colorize",
				(val) -> {
					bgColorProvider.setHighlight(val);
					if (datatable != null) {
						datatable.refresh();
					}

				});
		tb.separator();
		tb.addStatus("Initializing...");
	}

	/**
	 * Cancelling the dialog keeps the current filter; on OK the new filter is saved to preferences
	 * before the table is filtered again.
	 */
	private void showFilterDialog() {
		DebugLogEntriesFilterDialog dialog = new DebugLogEntriesFilterDialog(Utils.getMainShell(), filter);
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		filter = dialog.getFilter();
		Preferences.setJson(PREF_KEY, filter);
		filter();
	}

	/**
	 * Rebuilds the shown entries from the search box and the stored include and exclude lists. The
	 * status shows the plain count when the shown count equals the entry count; for example, 40
	 * matches out of 1000 entries gives the Showing 40 of 1000 form. The table is expanded after
	 * each pass.
	 */
	private void filter() {
		query = Dtils.firstNotBlank(tb.getSearchQuery(), StringUtils.EMPTY).toLowerCase();
		excludeQueries = normalizeTypesQuery(filter.getExcludeTypes());
		includeQueries = normalizeTypesQuery(filter.getIncludeTypes());
		entries = !Dtils.isNotBlank(query) && includeQueries.isEmpty() && excludeQueries.isEmpty() ? content.getTree()
				: content.getEntries().stream().filter(this::isEntryFiltered).collect(Collectors.toList());
		tb.setStatus(entries.size() == content.getEntries().size() ? Utils.formatNumber(entries.size()) + " Entries"
				: "Showing " + Utils.formatNumber(entries.size()) + " of "
						+ Utils.formatNumber(content.getEntries().size()) + " Entries");
		datatable.setInput(entries);
		datatable.refresh();
		datatable.expandAll();
	}

	/**
	 * Splits on commas, drops blank items and lowercases the rest, so SOQL,,Dml gives [soql, dml];
	 * a null or blank text gives an empty list.
	 */
	private List<String> normalizeTypesQuery(String text) {
		return Arrays.asList(Dtils.firstNotBlank(text, StringUtils.EMPTY).split(",")).stream()
				.filter(item -> Dtils.isNotBlank(item)).map(item -> item.toLowerCase()).collect(Collectors.toList());
	}

	/**
	 * Returns true to keep the entry. The search text and every include item must each appear in
	 * the entry's search key, and no exclude item may appear. For example, with include [soql] and
	 * exclude [limit], a key containing both is dropped.
	 */
	private boolean isEntryFiltered(DebugLogEntry entry) {
		if (Dtils.isNotBlank(query)) {
			if (!entry.getSearchKey().contains(query)) {
				return false;
			}
		}
		if (!includeQueries.isEmpty()) {
			for (String item : includeQueries) {
				if (!entry.getSearchKey().contains(item)) {
					return false;
				}
			}
		}
		if (!excludeQueries.isEmpty()) {
			for (String item : excludeQueries) {
				if (entry.getSearchKey().contains(item)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
