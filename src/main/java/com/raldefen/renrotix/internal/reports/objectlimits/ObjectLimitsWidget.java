/*
 * Shows per-object entity limits in a grid, with a toolbar for choosing objects, refreshing and
 * filtering. refresh runs one EntityLimit query per selected object in a background job, turns
 * each row into an ObjectLimitsEntry, sorts the entries and then calls filter back on the UI
 * thread. filter is the only path into the grid: it narrows the entries list by the
 * used-percentage box and applies the row search. Nothing loads until init triggers the first
 * refresh.
 */
package com.raldefen.renrotix.internal.reports.objectlimits;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.reports.objectlimits.model.ObjectLimitsEntry;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ObjectLimitsWidget extends RfeMarginComposite implements Initable {
	private Connection conn;
	private RfeToolBar tb;
	private DatatableGrid<ObjectLimitsEntry> datatable;
	private List<SobjectSummary> objects;
	private List<ObjectLimitsEntry> entries = new ArrayList<>();
	private boolean singleObject;
	private boolean initDone;

	public ObjectLimitsWidget(Composite parent, Connection conn, String sobject, boolean showConnectionColor) {
		super(parent);
		this.conn = conn;
		// With a non-blank sobject the list holds just that object's summary, and the object menu
		// and Object column are omitted; otherwise it starts empty and is filled from the picker.
		this.objects = Dtils.isBlank(sobject) ? new ArrayList<>() : Dtils.listOf(new SobjectSummary[]{conn.getSobjectSummary(sobject)});
		this.singleObject = Dtils.isNotBlank(sobject);
		Composite comp = showConnectionColor ? new ConnectionColorComposite(this, conn) : this;
		// The toolbar is created first so it sits above the grid and tb exists before the grid
		// reports status through it.
		createToolBar(comp);
		createDatatable(comp);
	}

	private void createDatatable(Composite parent) {
		DatatableOptions<ObjectLimitsEntry> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName());
		options.setStatusConsumer(s -> tb.setStatus(s));
		options.setRecordsPlural("Limits");
		options.setBgColorProvider(value -> {
			// Rows at or below 50% stay uncolored, rows up to 75% get the first tint and rows
			// above that get the second; for example, 75.0 takes the first and 75.5 the second.
			if (value.getUsedPercentage() <= 50) {
				return null;
			} else if (value.getUsedPercentage() <= 75) {
				return UIResources.getColor("#fffde1");
			} else {
				return UIResources.getColor("#fceced");
			}
		});

		if(!singleObject)
			options.addColumn("Object", DatatableColType.text, 200, value -> value.getObject().getUILabel());
		options.addColumn("Limit", DatatableColType.text, 350, value -> value.getLabel());
		options.addColumn("Used %", DatatableColType.percent, 75, value -> value.getUsedPercentage());
		options.addColumn("Max", DatatableColType.number, 75, value -> value.getMax());
		options.addColumn("Used", DatatableColType.number, 75, value -> value.getUsed());
		options.addColumn("Remaining", DatatableColType.number, 75, value -> value.getRemaining());
		datatable = new DatatableGrid<>(parent, options);
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		if(!singleObject)
			tb.menuSelectObjects(() -> conn, new ObjectPickerOptions2(), () -> objects, objs -> selectObjects(objs));
		tb.buttonRefresh(this::refresh);
		tb.separator();
		tb.addSearchRows(val -> filter());
		tb.addSearch("used", "Used % >", "Shows the records with used percentage greater than specified value", val -> filter());
		tb.separator();
		tb.addStatus();
	}

	private void filter() {
		// 0.0 is passed as the fallback for the used box; an entry whose percentage equals the
		// entered value still passes.
		double used = Dtils.parseDouble(tb.getSearchQuery("used"), 0.0);
		datatable.setInput(entries.stream().filter(e -> e.getUsedPercentage() >= used).collect(Collectors.toList()));
		datatable.setSearchRows(tb.getSearchDataQuery());
	}

	private void selectObjects(List<SobjectSummary> objs) {
		this.objects = objs;
		refresh();
	}

	private void refresh() {				
		// With nothing selected, the grid is emptied directly without starting a background job.
		if(objects.isEmpty()) {
			entries.clear();
			filter();
			return;
		}
		
		Utils.runInExecutingWidget(this, "Refreshing Limits", monitor -> {
			entries = new ArrayList<>();
			for (SobjectSummary object : objects) {
				String soql = "select Label, Max, Remaining, Type from EntityLimit where EntityDefinition.QualifiedApiName = '"
						+ object.getName() + "'";
				conn.executeSoqlAllRows(soql, monitor).getRecords().forEach(r -> {
					entries.add(createLimitEntry(object,r));
				});
			}

			// Sorting on the object label, a dash and the limit label groups rows by object, then
			// orders the limits within each object.
			Collections.sort(entries, TypeUtils.compare(e -> e.getObject().getUILabel() + "-" + e.getLabel()));
			// The grid is an SWT widget and must be touched on the UI thread, so the job hands
			// filter over with syncExec.
			Utils.syncExec(() -> filter());
		});
	}

	private ObjectLimitsEntry createLimitEntry(SobjectSummary object, SfdcRecord rec) {
		ObjectLimitsEntry entry = new ObjectLimitsEntry();
		entry.setObject(object);
		entry.setLabel(rec.getString("Label"));
		entry.setMax(rec.getInteger("Max"));
		entry.setRemaining(rec.getInteger("Remaining"));
		// Example: Max 200 and Remaining 50 give Used 150, and the next line gives (200 - (200 -
		// 150)) / 200 * 100 = 75.0.
		entry.setUsed(entry.getMax() - entry.getRemaining());
		// The cast makes the division floating point, so a Max of zero yields NaN or an infinity
		// rather than an exception.
		entry.setUsedPercentage(((double) entry.getMax() - (entry.getMax() - entry.getUsed())) / entry.getMax() * 100);
		return entry;
	}

	@Override
	public void init() {
		// Repeated init calls are ignored so the query runs only once; later loads come from the
		// refresh button or the object picker.
		if(initDone)
			return;
		
		initDone = true;
		refresh();
	}
}
