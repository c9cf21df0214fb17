/*
 * Shows org limit entries from one or more connections in a grid, coloured by how much of each
 * limit is used. init builds the toolbar before the table because the table's status callback
 * writes into the toolbar, then loads data if connections are already set. refresh fetches limits
 * for every connection inside a refresher job, sorts them by used percentage with the highest
 * first, and calls filter on the UI thread. filter applies the "Used % >" threshold and the row
 * search. The limits list is replaced on each refresh and read by filter.
 */
package com.raldefen.renrotix.internal.reports.orglimits;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionPickerDialog;
import com.raldefen.renrotix.internal.connection.model.OrgLimitEntry;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class OrgLimitsWidget extends RfeMarginComposite implements Initable {
  private List<Connection> conns;

  private RfeToolBar tb;
  private DatatableGrid<OrgLimitEntry> datatable;
  /**
   * Full sorted result of the last refresh; filter always starts from this list, so changing the
   * threshold never needs a reload.
   */
  private List<OrgLimitEntry> limits = new ArrayList<>();
  private boolean singleConn;
  /**
   * Guards init so a second call does not add a second toolbar and table.
   */
  private boolean initDone;
  private Refresher refresher = new Refresher();

  public OrgLimitsWidget(Composite parent, List<Connection> conns, boolean singleConn) {
    super(parent);
    this.conns = Utils.initList(conns);
    this.singleConn = singleConn;
  }

  private void createDatatable(Composite parent) {
    DatatableOptions<OrgLimitEntry> options = new DatatableOptions<>();
    options.setShowFilter(false);
    options.setTableId(this.getClass().getCanonicalName());
    options.setStatusConsumer(s -> setStatus(s));
    options.setRecordsPlural("Limites");
    options.setBgColorProvider(val -> {
      // Rows up to 50% used keep the default background, rows above 50 and up to 75 get the
      // warning colour, and rows above that get the light error colour; for example, 60 is warning
      // and 80 is error.
      if(val.getUsedPercentage() <= 50) {
        return null;
      } else if(val.getUsedPercentage() <= 75) {
        return UIResources.getColorWarning();
      } else {
        return UIResources.getColorErrorLight();
      }
    });

    // The connection column is added only when rows from several connections can be mixed in one
    // table.
    if(!singleConn) {
      options.addColumn("Connection", DatatableColType.text, 150, OrgLimitEntry::getConnection);
    }

    options.addColumn("Limit", DatatableColType.text, 400, OrgLimitEntry::getName);
    options.addColumn("Used %", DatatableColType.percent, 125, OrgLimitEntry::getUsedPercentage);
    options.addColumn("Max", DatatableColType.number, 125, OrgLimitEntry::getMax);
    options.addColumn("Used", DatatableColType.number, 125, OrgLimitEntry::getUsed);
    options.addColumn("Remaining", DatatableColType.number, 125, OrgLimitEntry::getRemaining);

    datatable = new DatatableGrid<>(parent, options);
  }
  private void setStatus(String msg) {
    // Appends the number of connections queried to the grid's own status message.
    tb.setStatus(msg + " from " + conns.size() + " connections");
  }

  private void createToolBar(Composite parent) {
    tb = new RfeToolBar(parent);
    if(!singleConn) {
      tb.button(null, "Select Connections", "Select one or more connections", this::selectConnections);
    }

    tb.buttonRefresh(this::refresh);
    tb.separator();
    tb.addSearchRows(val -> filter());
    tb.addSearch("used", "Used % >", "Shows the records with used percentage greater than specified value", val -> filter());
    tb.separator();
    tb.addStatus();
  }

  private void selectConnections() {
    ConnectionPickerDialog dialog = new ConnectionPickerDialog(Utils.getMainShell(), conns);
    // A cancelled or closed dialog leaves the current connections and rows untouched.
    if(!Utils.isOk(dialog.open())) {
      return;
    }

    this.conns = dialog.getSelection();
    refresh();
  }

  private void filter() {
    // With 0 as the fallback value, a row passes when its used percentage is at least the
    // threshold, so 60 keeps rows at 60 and above.
    double used = Dtils.parseDouble(tb.getSearchQuery("used"), 0d);
    datatable.setInput(limits.stream().filter(e -> e.getUsedPercentage() >= used).collect(Collectors.toList()));
    datatable.setSearchRows(tb.getSearchDataQuery());
  }

  private void refresh() {
    // With no connections nothing is fetched, and the previous rows stay in the table.
    if(conns.isEmpty()) {
      tb.setStatusError("Select one or more Connections and try agian!");
      return;
    }

    refresher.runInExecutingWidget(this, "Refreshing Limits", monitor -> {
      // Each refresh starts from an empty list, so rows from connections no longer selected drop
      // out.
      limits = new ArrayList<>();
      List<String> errors = new ArrayList<>();
      for(Connection conn : conns) {
        // A user cancel skips that connection silently. Any other failure is recorded under the
        // connection name, and loading continues with the next connection.
        try {
          limits.addAll(conn.getOrgLimits(monitor).getEntries());
        } catch(UserCanceledException e) {
        } catch(Exception e) {
          errors.add(conn.getName() + ": " + e.getMessage());
        }
      }

      // Highest used percentage first, so the most exhausted limits head the table.
      limits.sort(TypeUtils.compareReverse(OrgLimitEntry::getUsedPercentage));
      // filter touches SWT widgets, so it runs on the UI thread, and the table is updated before
      // any errors are shown.
      Utils.syncExec(this::filter);

      // All failures are reported together in one dialog rather than one per connection.
      if(!errors.isEmpty()) {
        Utils.syncExec(() -> Utils.showError("Refresh Errors",
          "There were following errors while refreshing the limits.\n\n" + Dtils.join(errors, "\n\n")));
      }
    });
  }

  @Override
  public void init() {
    if(!initDone) {
      createToolBar(this);
      createDatatable(this);
      // With no initial connections the table stays empty until the user selects some.
      if(!conns.isEmpty()) {
        refresh();
      }

      initDone = true;
      layout();
    }
  }
}
