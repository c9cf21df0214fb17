/*
 * Lists every value of the picklist-type fields for a chosen set of objects on one connection. The
 * constructor resolves the starting object, builds the toolbar before the table because the
 * table's status callback writes to the toolbar, and runs a first refresh. refresh loads each
 * object's details from the connection and turns each value of each matching field into a report
 * entry numbered by its position. It then sorts the entries by object, field and label and pushes
 * them to the grid on the UI thread. Choosing objects from the toolbar replaces the object list
 * and reloads.
 */
package com.raldefen.renrotix.internal.reports.picklistvalues;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.reports.picklistvalues.model.PicklistValueReportEntry;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class PicklistValuesReport extends ConnectionColorComposite {
  private Connection conn;
  private RfeToolBar tb;
  private DatatableGrid<PicklistValueReportEntry> datatable;
  /**
   * Objects being reported; when empty, refresh loads nothing and clears the table.
   */
  private List<SobjectSummary> objects;
  private List<PicklistValueReportEntry> entries = new ArrayList<>();
  /**
   * Lower-cased field names that limit the report; an empty list includes every picklist-based
   * field.
   */
  private List<String> fields;
  /**
   * When set, both the object column and the object picker are left out, fixing the report to the
   * objects it started with.
   */
  private boolean hideSobjectName;

  public PicklistValuesReport(Composite parent, Connection conn, String sobject) {
    // Default form: no field restriction, with the object column and picker shown.
    this(parent, conn, sobject, null, false);
  }

  public PicklistValuesReport(Composite parent, Connection conn, String sobject, List<String> fields, boolean hideSobjectName) {
    super(parent, conn);
    this.conn = conn;
    // Names are lower-cased here and compared with lower-cased field names in refresh, so matching
    // ignores case.
    this.fields = Dtils.initList(fields).stream().map(it -> it.toLowerCase()).collect(Collectors.toList());
    this.hideSobjectName = hideSobjectName;

    // A blank object name starts with no objects, so the first refresh just clears the table.
    objects = Dtils.isBlank(sobject) ? new ArrayList<>() : Dtils.listOf(conn.getSobjectSummary(sobject));

    createToolBar(this);
    createDatatable(this);
    refresh(false);
  }

  private void createDatatable(Composite parent) {
    DatatableOptions<PicklistValueReportEntry> options = new DatatableOptions<>();
    options.setShowFilter(false);
    options.setTableId(this.getClass().getCanonicalName());
    options.setStatusConsumer(s -> tb.setStatus(s));

    if(!hideSobjectName) {
      options.addColumn("Object", DatatableColType.text, 200, value -> value.getObject().getUILabel());
    }

    options.addColumn("Field", DatatableColType.text, 300, value -> value.getField().getUILabel());
    options.addColumn("Label", DatatableColType.text, 200, PicklistValueReportEntry::getLabel);
    options.addColumn("Value", DatatableColType.text, 200, PicklistValueReportEntry::getValue);
    options.addColumn("Active", DatatableColType.boolean_, 75, PicklistValueReportEntry::isActive);
    options.addColumn("Default", DatatableColType.boolean_, 75, PicklistValueReportEntry::isDefaultValue);
    options.addColumn("Order", DatatableColType.number, 75, PicklistValueReportEntry::getOrder);
    options.addColumn("Multi Picklist", DatatableColType.boolean_, 75, PicklistValueReportEntry::isMultiPicklist);
    options.addColumn("Restricted Picklist", DatatableColType.boolean_, 75, PicklistValueReportEntry::isRestrictedPicklist);

    datatable = new DatatableGrid<>(parent, options);
  }

  private void createToolBar(Composite parent) {
    tb = new RfeToolBar(parent);

    if(!hideSobjectName) {
      tb.menuSelectObjects(() -> conn, new ObjectPickerOptions2(), () -> objects, sels -> selectObjects(sels));
    }
    tb.buttonRefresh(() -> refresh(true));
    tb.separator();
    tb.addSearchRows(val -> filter());
    tb.separator();
    tb.addStatus();
  }

  private void filter() {
    // No extra filtering happens here; the full entry list is always handed to the grid, and only
    // the row search narrows it.
    datatable.setInput(entries);
    datatable.setSearchRows(tb.getSearchDataQuery());
  }

  private void selectObjects(List<SobjectSummary> sels) {
    objects = sels;
    refresh(false);
  }

  private void refresh(boolean force) {
    if(objects.isEmpty()) {
      // This branch runs directly on the calling thread without a job, so an empty selection
      // empties the table at once.
      entries.clear();
      filter();
      return;
    }

    Utils.runInExecutingWidget(this, "Refreshing Picklist Values...", monitor -> {
      // The shared list is cleared and refilled inside the job; filter reads it only through the
      // syncExec below.
      entries.clear();
      for(SobjectSummary sobjSum : objects) {
        // force is true only from the refresh button, and false on construction and object
        // selection.
        SobjectDetails sobj = conn.getSobject(sobjSum.getName(), force, monitor);
        // Keeps only picklist-based fields and, when a field list was given, only names in it; for
        // example, the list [status] matches a field named Status.
        sobj.getFields().stream().filter(
          field -> field.isTypePicklistBased() && (fields.isEmpty() || fields.contains(field.getName().toLowerCase())))
          .forEach(field -> {
            // order is the zero-based position of the value within its field
            AtomicInteger counter = new AtomicInteger(-1);
            // The counter is created per field, so numbering restarts for each field.
            for(PicklistValue value : field.getPicklistValues()) {
              entries.add(createEntry(sobjSum, field, value, counter.incrementAndGet()));
            }
          });
      }

      // The sort key joins the object label, field label and entry label with hyphens, so rows
      // group by object, then field, then by label rather than by the order number.
      Collections.sort(entries, TypeUtils.compare(e -> e.getObject().getUILabel() + "-" + e.getField().getUILabel() + "-" + e.getLabel()));
      // The grid is updated on the UI thread only after every object has been processed.
      Utils.syncExec(this::filter);
    });
  }

  /**
   * Copies the value's own flags, plus the field-level multi-select and restricted flags, onto one
   * row; order is the position that refresh passes in.
   */
  private PicklistValueReportEntry createEntry(SobjectSummary object, SobjectField field, PicklistValue value, int order) {
    PicklistValueReportEntry entry = new PicklistValueReportEntry();
    entry.setObject(object);
    entry.setField(field);
    entry.setLabel(value.getLabel());
    entry.setValue(value.getValue());
    entry.setActive(value.isActive());
    entry.setOrder(order);
    entry.setDefaultValue(value.isDefaultValue());
    entry.setMultiPicklist(field.isTypeMultiPicklist());
    entry.setRestrictedPicklist(field.isRestrictedPicklist());
    return entry;
  }
}
