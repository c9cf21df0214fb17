/*
 * Shows one connection's objects in a grid, with a toolbar above it and an optional inline details
 * pane below it, split by a vertical sash. The constructor only subscribes to object-list refresh
 * events, and init() builds the toolbar, grid and details pane once before loading data. setInput
 * reads the connection's object list, filters it by license, the favorites flag and the user's
 * ObjectsFilter, sorts it by UI label and hands it to the grid. The same path runs after filter
 * changes and on refresh events. While the details pane is visible, selecting a row fetches that
 * object's details in a background job and rebuilds the pane on the UI thread.
 */
package com.raldefen.renrotix.internal.editor.conneditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectsFilter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectsEditDialog;
import com.raldefen.renrotix.internal.editor.objecteditor.SchemaService;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.favorite.FavoriteService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.model.ManageableState;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;
import com.raldefen.renrotix.ui.editor.objecteditor.ObjectInlineDetailsWidget;
import com.raldefen.renrotix.ui.model.SobjectStats;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ObjectsWidget extends RfeFillingComposite implements Initable {
  /**
   * Preference key that both sets the initial value of showObjectDetails and is handed to the
   * toolbar toggle.
   */
  private static final String PREF_SHOW_DETAILS = "object.showInlineDetails";

  /**
   * Holds the subscription made in the constructor; it is released in dispose() and by the dispose
   * listener.
   */
  private EventSubscriptions subs = new EventSubscriptions();
  /**
   * Stays null until init() runs, and handleSobjectListUpdate relies on that to ignore events that
   * arrive earlier.
   */
  private DatatableGrid<SobjectSummary> grid;
  private Connection conn;
  /**
   * When true, setInput keeps only objects that FavoriteService marks as favorite.
   */
  private boolean favOnly;
  private RfeToolBar tb;
  private Refresher refresher = new Refresher();
  /**
   * Starts from the saved preference; the toolbar filter menu reads it through a supplier.
   */
  private ObjectsFilter filter = Preferences.getObjectsWidgetFilter();

  /**
   * Lower sash pane whose children are replaced each time a selection is shown.
   */
  private Composite compObj;
  private boolean showObjectDetails = Preferences.getBoolean(PREF_SHOW_DETAILS, false);

  private RfeSash sash;

  /**
   * Object details keyed by object name, filled lazily by getSobjectDetails for the statistic
   * columns.
   */
  private Map<String, SobjectDetails> sobjectDetailsCache = new ConcurrentHashMap<>();

  /**
   * Builds no child widgets, so init() must be called before the grid, toolbar or pane exist.
   */
  public ObjectsWidget(Composite parent, Connection conn, boolean favOnly) {
    super(parent, SWT.NONE);
    // A parent's disposal releases this widget without calling dispose(); this listener still runs.
    addDisposeListener(e -> subs.unsubscribe());
    this.favOnly = favOnly;
    this.conn = conn;

    // The event can arrive before init(); the handler then returns early because grid is still
    // null.
    subs.subscribe(Events.SobjectList_Refreshed, this::handleSobjectListUpdate);
  }

  @Override
  public void init() {
    // The null check makes init() run only once; later calls do nothing.
    if (grid == null) {
      createToolBar(this);

      sash = new RfeSash(this, SWT.VERTICAL);
      // Building the grid before toggleDetails matters, because toggleDetails reads the grid's
      // selection.
      createGrid(sash);

      compObj = new RfeFillingComposite(sash);
      new DisplayText(compObj, "Please select an Object to see its details");

      // Applies the starting showObjectDetails state now that both sash and grid exist.
      toggleDetails();
      layout();

      // Loads the data last, once the grid it fills has been created.
      initEditor();
    }
  }

  private void createToolBar(Composite comp) {
    tb = new RfeToolBar(comp);
    tb.buttonRefresh(this::refresh);
    tb.separator();
    tb.addObjectsFilterMenu(conn, false, () -> filter, this::filterList);
    // These lambdas read grid only when invoked; the toolbar is built before createGrid assigns
    // it.
    tb.addSearchRows(val -> grid.setSearchRows(val));
    tb.addSearchCols(val -> grid.setSearchCols(val));
    tb.separator();
    tb.buttonToggle("icons2/previewDetailsVertically.png;icons2/previewDetailsVertically_dark.png", null,
        "Toggle Object details pane that is shown at the bottom", showObjectDetails, PREF_SHOW_DETAILS, showDetails -> {
          // The flag is set before toggleDetails runs, because toggleDetails branches on it.
          showObjectDetails = showDetails;
          toggleDetails();
        });
    tb.separator();
    tb.addStatus();
  }

  /**
   * When shown, sizes the sash to 60/30 and loads the current selection right away, so the pane
   * does not keep an older object or the placeholder; when hidden, the details pane gets 0.
   */
  private void toggleDetails() {
    if (showObjectDetails) {
      sash.setSizes(60, 30);
      handleSelection(grid.getSelections());
    }
    else {
      sash.setSizes(100, 0);
    }
  }

  private void filterList(ObjectsFilter settings) {
    // A filter with both the org-local and namespaced flags off gets org-local turned back on; the
    // settings object passed in is changed in place before it is saved.
    if (!settings.isShowOrgLocal() && !settings.isShowNamespaced()) {
      settings.setShowOrgLocal(true);
    }
    Preferences.setObjectsWidgetFilter(settings);
    // The grid is rebuilt from the connection's object list after the filter is saved.
    setInput();
  }

  private void refresh() {
    // Runs in the widget's busy state with this message, and calls getSobjects(true), whereas
    // setInput calls getSobjects(false).
    refresher.runInExecutingWidget(this, "Refreshing Objects List...", monitor -> conn.getSobjects(true));
  }

  private void createGrid(Composite comp) {
    DatatableOptions<SobjectSummary> options = new DatatableOptions<>();
    // The table id comes from the class name, so every instance of this widget uses the same id.
    options.setTableId(getClass().getCanonicalName());
    options.setMenuHandler(this::addMenuItems);
    options.setOpenHandler(this::openObjects);
    options.setShowFilter(false);
    options.setStatusConsumer(msg -> tb.setStatus(msg));
    options.setConnection(conn);
    options.setSelectionHandler(this::handleSelection);
    options.setRecordsPlural("Objects");

    // Besides the text, the Label column shows an image that ImageProvider looks up from the row's
    // label.
    options.addColumn("Label", DatatableColType.text, 200, SobjectSummary::getLabel,
        value -> ImageProvider.getImage(value));
    options.addColumn("Name", DatatableColType.text, 150, SobjectSummary::getName);
    options.addColumn("Category", DatatableColType.text, 150, value -> value.getObjectCategory().getUILabel());
    options.addColumn("CRUD", DatatableColType.text, 150, SobjectSummary::getCrud);
    // Favorite state is asked of FavoriteService for each cell, not read from the summary object.
    options.addColumn("Favorite", DatatableColType.boolean_, 100,
        value -> FavoriteService.instance.isFavoriteObject(conn.getId(), value.getName()));
    // getRecordCount returns Object so that one cell can hold a number, an empty string or null.
    options.addColumn("Record Count", DatatableColType.number, 150, this::getRecordCount);
    options.addColumn("Plural Label", DatatableColType.text, 150, false, SobjectSummary::getLabelPlural, null, null,
        null);
    options.addColumn("Key Prefix", DatatableColType.text, 75, false, SobjectSummary::getKeyPrefix, null, null, null);
    options.addColumn("Undeletable", DatatableColType.boolean_, 100, false, SobjectSummary::isUndeletable, null, null,
        null);
    options.addColumn("Layoutable", DatatableColType.boolean_, 100, false, SobjectSummary::isLayoutable, null, null,
        null);

    // Columns inside the isPaid() checks exist only under a paid license, so the column set
    // differs between licenses.
    if (LicenseLimits.instance.isPaid()) {
      options.addColumn("Compact Layoutable", DatatableColType.boolean_, 100, false,
          SobjectSummary::isCompactLayoutable, null, null, null);
      options.addColumn("Search Layoutable", DatatableColType.boolean_, 100, false, SobjectSummary::isSearchLayoutable,
          null, null, null);
    }
    options.addColumn("Mergeable", DatatableColType.boolean_, 100, false, SobjectSummary::isMergeable, null, null,
        null);
    options.addColumn("Replicateable", DatatableColType.boolean_, 100, false, SobjectSummary::isReplicateable, null,
        null, null);
    options.addColumn("Retrieveable", DatatableColType.boolean_, 100, false, SobjectSummary::isRetrieveable, null, null,
        null);
    options.addColumn("Searchable", DatatableColType.boolean_, 100, false, SobjectSummary::isSearchable, null, null,
        null);
    options.addColumn("Triggerable", DatatableColType.boolean_, 100, false, SobjectSummary::isTriggerable, null, null,
        null);
    options.addColumn("Activatable", DatatableColType.boolean_, 75, false, SobjectSummary::isActivateable, null, null,
        null);
    options.addColumn("Feed Enabled", DatatableColType.boolean_, 100, false, SobjectSummary::isFeedEnabled, null, null,
        null);

    if (LicenseLimits.instance.isPaid()) {
      options.addColumn("Customizable", DatatableColType.boolean_, 100, false, SobjectSummary::isCustomizable, null,
          null, null);
      options.addColumn("Workflow Enabled", DatatableColType.boolean_, 100, false, SobjectSummary::isProcessEnabled,
          null, null, null);
      options.addColumn("Process Enabled", DatatableColType.boolean_, 100, false, SobjectSummary::isProcessEnabled,
          null, null, null);
      options.addColumn("Auto Activity Capture Enabled", DatatableColType.boolean_, 100, false,
          SobjectSummary::isAutoActivityCaptureEnabled, null, null, null);
      options.addColumn("Ever Creatable", DatatableColType.boolean_, 100, false, SobjectSummary::isEverCreatable, null,
          null, null);
      options.addColumn("Ever Updatable", DatatableColType.boolean_, 100, false, SobjectSummary::isEverUpdatable, null,
          null, null);
      options.addColumn("Ever Deletable", DatatableColType.boolean_, 100, false, SobjectSummary::isEverDeletable, null,
          null, null);
      options.addColumn("Master Label", DatatableColType.text, 100, false, SobjectSummary::getMasterLabel, null, null,
          null);
      options.addColumn("Internal Sharing Model", DatatableColType.text, 100, false,
          SobjectSummary::getInternalSharingModel, null, null, null);
      options.addColumn("External Sharing Model", DatatableColType.text, 100, false,
          SobjectSummary::getExternalSharingModel, null, null, null);
    }

    options.addColumn("Deprecated and Hidden", DatatableColType.boolean_, 100, false,
        SobjectSummary::isDeprecatedAndHidden, null, null, null);
    // Asks the connection on every evaluation whether the details for this object name are
    // available.
    options.addColumn("Details Retrieved", DatatableColType.boolean_, 100,
        value -> conn.isSobjectDetailsAvailable(value.getName()));
    if (LicenseLimits.instance.isPaid()) {
      options.addColumn("Tooling API Object", DatatableColType.boolean_, 100, SobjectSummary::isToolingApiObject);
      options.addColumn("Tooling API Only Object", DatatableColType.boolean_, 100,
          SobjectSummary::isToolingApiOnlyObject);
    }
    // Statistic columns read through getStatField, which gives null while details are missing; "?"
    // is passed as each column's last argument.
    options.addColumn("Total Fields", DatatableColType.number, 100, false,
        value -> getStatField(value, SobjectStats::getTotalFields), null, null, "?");
    options.addColumn("Standard Fields", DatatableColType.number, 100, false,
        value -> getStatField(value, SobjectStats::getStandardFields), null, null, "?");
    options.addColumn("Custom Fields", DatatableColType.number, 100, false,
        value -> getStatField(value, SobjectStats::getCustomFields), null, null, "?");
    options.addColumn("Parent Fields", DatatableColType.number, 100, false,
        value -> getStatField(value, SobjectStats::getParentRels), null, null, "?");
    options.addColumn("Child Fields", DatatableColType.number, 100, false,
        value -> getStatField(value, SobjectStats::getChildRels), null, null, "?");
    options.addColumn("Record Types", DatatableColType.number, 100, false,
        value -> getStatField(value, SobjectStats::getRecordTypes), null, null, "?");
    if (LicenseLimits.instance.isPaid()) {
      options.addColumn("Has Id", DatatableColType.boolean_, 75, false,
          value -> Dtils.isNotBlank(value.getId()), null, null, "?");
      options.addColumn("Id", DatatableColType.text, 150, SobjectSummary::getId);
      options.addColumn("Namespace", DatatableColType.text, 100, SobjectSummary::getNamespace);
      options.addColumn("Created By", DatatableColType.text, 100, SobjectSummary::getCreatedByName);
      options.addColumn("Created Date", DatatableColType.datetime, 150, SobjectSummary::getCreatedDate);
      options.addColumn("Modified By", DatatableColType.text, 100, SobjectSummary::getLastModifiedByName);
      options.addColumn("Modified Date", DatatableColType.datetime, 100, SobjectSummary::getLastModifiedDate);
    }

    // The grid is created only after every column has been added to the options.
    grid = new DatatableGrid<>(comp, options);
    grid.setLayoutData(new GridData(GridData.FILL_BOTH));
    // Only stores the flag; the grid contents change when setInput next runs.
    setFavorites(favOnly);
  }

  /**
   * Does nothing while the pane is hidden or the selection is empty, and shows only the first
   * selected object, so selecting Account then Contact shows Account.
   */
  private void handleSelection(List<SobjectSummary> sel) {
    if (!showObjectDetails) {
      return;
    }
    if (sel.isEmpty()) {
      return;
    }
    String sobjName = sel.get(0).getName();
    // The details lookup runs in a job, and the widget work is posted back with syncExec because
    // SWT widgets may only be touched on the UI thread.
    conn.runInJob("Getting Object Details...", monitor -> {
      SobjectDetails object = conn.getSobject(sobjName, monitor);
      Utils.syncExec(() -> {
        // Old children are disposed first so the pane holds a single details widget, and
        // layout(true) then sizes the new one.
        Utils.disposeChildren(compObj);
        new ObjectInlineDetailsWidget(compObj, conn, object);

        compObj.layout(true);
      });
    });
  }

  /**
   * Returns null when the object has no retrieved details yet; otherwise the provider picks one
   * count, for example the custom field total.
   */
  private Integer getStatField(SobjectSummary sum, Function<SobjectStats, Integer> provider) {
    SobjectDetails details = getSobjectDetails(sum);
    return details == null ? null : provider.apply(details.getStats());
  }

  private SobjectDetails getSobjectDetails(SobjectSummary sum) {
    // ConcurrentHashMap.computeIfAbsent stores nothing for a null result, so objects without
    // details are asked of the connection again on every call; a found entry stays cached.
    return sobjectDetailsCache.computeIfAbsent(sum.getName(), key -> conn.getSobjectIfAvailable(sum.getName()));
  }

  /**
   * New and Delete require the ProPlus license, and Delete also needs a grid selection; Refresh is
   * always added.
   */
  private void addMenuItems(RfeMenuManager mgr) {
    if (LicenseLimits.instance.isProPlus()) {
      mgr.add(Utils.newAction("New Objects", () -> {
        new ObjectsEditDialog(Utils.getMainShell(), conn, null, DialogMode.add).open();
      }));
      if (grid.isSelected() && LicenseLimits.instance.isProPlus()) {
        mgr.add(Utils.newAction("Delete Objects", this::deleteObjects));
      }
    }
    mgr.separator();
    // Refreshes through ActionsManager instead of this widget's own refresh method.
    mgr.add("Refresh Objects List", () -> ActionsManager.instance.refreshSobjectsList(conn));
    SobjectSummary sum = grid.getSelection();
    // View Docs appears only when the selected summary has non-blank documentation.
    if (sum != null && Dtils.isNotBlank(sum.getDocumentation())) {
      mgr.add(Utils.newAction("View Docs", () -> Utils.showLongText("Object Docs - " + sum.getName(),
          sum.getDocumentation())));
    }
  }

  private void editObjects() {
    // Keeps only custom-defined objects; if none remain, an error is shown instead of calling
    // SchemaService.
    List<String> objects = grid.getSelections().stream().filter(SobjectSummary::isCustomDefinedObject)
        .map(SobjectSummary::getName).collect(Collectors.toList());
    if (objects.isEmpty()) {
      Utils.showError("No Objects Selected",
          "Plese select one or more custom Data/Metadata/Settings objects and try again.");
      return;
    }
    SchemaService.instance.editObjects(conn, objects);
  }

  private void deleteObjects() {
    // Non-custom selections are dropped silently; the dialog opens only when at least one custom
    // data, metadata or settings object is left.
    List<SobjectSummary> objects = grid.getSelections().stream().filter(obj -> obj.isCustomDataObject()
        || obj.isCustomMetadata() || obj.isCustomSettings()).collect(Collectors.toList());
    if (objects.isEmpty()) {
      Utils.showError("No Objects Selected",
          "Plese select one or more custom Data/Metadata/Settings objects and try again.");
      return;
    }
    new ObjectsDeleteDialog(Utils.getMainShell(), conn, objects).open();
  }

  /**
   * Returns null when mass record counting is not licensed or the value is null; a negative count
   * becomes an empty string, so -1 shows a blank cell while 0 stays 0.
   */
  private Object getRecordCount(SobjectSummary value) {
    if (!LicenseLimits.instance.isMassRecordsCountEnabled()) {
      return null;
    }
    if (value == null) {
      return null;
    }
    long count = value.getRecordCount();
    if (count < 0) {
      return "";
    }
    return count;
  }

  protected void openObjects(List<SobjectSummary> objects) {
    // An empty selection is ignored; otherwise only the object names are passed to ActionsManager.
    if (objects.isEmpty()) {
      return;
    }
    ActionsManager.instance.openSobjects(conn, Dtils.mapValues(objects, SobjectSummary::getName));
  }

  private void initEditor() {
    setInput();
  }

  /**
   * The steps run in order: drop Tooling-only objects unless licensed, keep favorites if favOnly,
   * apply the user filter, then sort by UI label.
   */
  private void setInput() {
    Stream<SobjectSummary> stream = conn.getSobjects(false).getSobjects().stream();
    if (!LicenseLimits.instance.isToolingApiEnabled()) {
      stream = stream.filter(obj -> !obj.isToolingApiOnlyObject());
    }
    if (favOnly) {
      FavoriteService favService = FavoriteService.instance;
      // Favorites are checked against each object's own connection id.
      stream = stream.filter(obj -> favService.isFavoriteObject(obj.getConnection().getId(), obj.getName()));
    }
    List<SobjectSummary> objs = stream.filter(sobj -> filter.isFiltered(conn, sobj))
        .sorted(TypeUtils.compare(SobjectSummary::getUILabel)).collect(Collectors.toList());
    grid.setInput(objs);
  }

  /**
   * Returns before init() while grid is null; the update itself is posted to the UI thread.
   */
  private void handleSobjectListUpdate(Event event) {
    if (grid == null) {
      return;
    }
    Utils.syncExec(() -> {
      // The widget may be disposed between the event and the UI-thread run, so the grid is checked
      // first.
      if (Utils.isDisposed(grid)) {
        return;
      }
      setInput();
      // refresh() comes after setInput, which has already replaced the input.
      grid.refresh();
    });
  }

  @Override
  public void dispose() {
    // Releases the event subscription before the widget is released.
    subs.unsubscribe();
    super.dispose();
  }

  /**
   * Maps a managed state to a display label; null, or any constant the switch does not list, gives
   * "Unknown".
   */
  public static String getManagedStateLabel(ManageableState state) {
    String stateLabel = "Unknown";
    if (state == null) {
      return stateLabel;
    }
    switch (state) {
      case RELEASED:
        stateLabel = "Released";
        break;
      case DELETED:
        stateLabel = "Deleted";
        break;
      case DEPRECATED:
        stateLabel = "Deprecated";
        break;
      case INSTALLED:
        stateLabel = "Installed";
        break;
      case BETA:
        stateLabel = "Beta";
        break;
      case UNMANAGED:
        stateLabel = "Unmanaged";
        break;
    }
    return stateLabel;
  }

  /**
   * Later setInput calls read the stored flag; this setter does not reload the grid.
   */
  public void setFavorites(boolean favOnly) {
    this.favOnly = favOnly;
  }
}
