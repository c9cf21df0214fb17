/*
 * A variant of the object picker that keeps its filter state in an ObjectsFilter loaded from
 * Preferences and shows it as check items in a toolbar "Filter" menu. The list shows label, type
 * and namespace columns. Objects come from the options when they supply a non-empty list,
 * otherwise from the connection, and setInput keeps those that settings.isFiltered accepts. Each
 * menu toggle changes the shared settings, forces at least one origin on, saves them and
 * refilters. An optional connection combo in the toolbar swaps the connection through
 * handleConnChange.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class ObjectPickerWidget2 extends RfeFillingComposite {

    private Connection conn;

    private List<SobjectSummary> availableSobjects = new ArrayList<>();

    private ObjectPickerOptions2 options;

    private ListSelectionWidget<SobjectSummary> widget;
    private ComboConns conns;

    /**
     * Loaded once when the widget is built; each menu toggle changes this same object before it is
     * saved.
     */
    private ObjectsFilter settings = Preferences.getObjectPickerSettings();

    public ObjectPickerWidget2(Composite parent, Connection conn, ObjectPickerOptions2 options) {
        super(parent);

        this.conn = conn;
        this.options = options;

        initAvailableObjects();

        ListSelectionOptions<SobjectSummary> listOptions = new ListSelectionOptions<>();
        listOptions.setSelectedItems(options.getSelectedObjects());
        listOptions.setMulti(options.isMulti());
        listOptions.setDoubleClickListener(options.getDoubleClickListener());
        // addToolbarItems is the only place that sets conns and the combo's change callback.
        listOptions.setToolbarConsumer(this::addToolbarItems);

        // The label column is 500 wide and shows the object's image; the type and namespace
        // columns are 100 and 200 wide.
        listOptions.addColumn("Label", DatatableColType.text, 500, rec -> rec.getUILabel(), rec -> ImageProvider.getImage(rec));
        listOptions.addColumn("Type", DatatableColType.text, 100, rec -> rec.getObjectCategory());
        listOptions.addColumn("Namespace", DatatableColType.text, 200, rec -> rec.getNamespace());

        widget = new ListSelectionWidget<>(this, listOptions);

        // conns is set only when the list widget has already invoked the toolbar consumer during
        // its construction and the options ask for a connection picker.
        if (conns != null) {
            handleConnChange(conns.getConnection());
        }
        setInput();
    }

    private void addToolbarItems(RfeToolBar tb) {
        if (options.isShowConnectionPicker()) {
            this.conns = tb.addConnections(conn);
            this.conns.setConnectionChangeCallback(newConn -> handleConnChange(newConn));
        }
        // filter menu
        tb.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", null, mgr -> {
            // The Favorites item and the origin items are only added when a connection exists.
            if (conn != null) {
                // updateList receives the settings object that the setter returns.
                mgr.addCheck("Favorites", settings.isShowFavorites(), checked -> updateList(settings.setShowFavorites(checked)));
                mgr.separator();
            }
            mgr.addCheck("Standard Data", settings.isShowStandardData(), checked -> updateList(settings.setShowStandardData(checked)));
            mgr.addCheck("Metadata", settings.isShowMetadata(), checked -> updateList(settings.setShowMetadata(checked)));

            mgr.addCheck("Custom Data", settings.isShowCustomData(), checked -> updateList(settings.setShowCustomData(checked)));
            mgr.addCheck("Custom Settings", settings.isShowCustomSettings(), checked -> updateList(settings.setShowCustomSettings(checked)));
            mgr.addCheck("Custom Metadata", settings.isShowCustomMetadata(), checked -> updateList(settings.setShowCustomMetadata(checked)));

            mgr.addCheck("Others", settings.isShowOthers(), checked -> updateList(settings.setShowOthers(checked)));

            if (conn != null) {
                mgr.separator();

                mgr.addCheck("From Org Local", settings.isShowOrgLocal(), checked -> updateList(settings.setShowOrgLocal(checked)));
                mgr.addCheck("From Managed Packages", settings.isShowNamespaced(), checked -> updateList(settings.setShowNamespaced(checked)));
            }
        });
    }

    /**
     * When both origins end up unchecked, Org Local is turned back on. For example, with Org Local
     * on and Packaged off, unchecking Org Local leaves both false, so Org Local is set true again.
     */
    private void updateList(ObjectsFilter settings) {
        if (!settings.isShowOrgLocal() && !settings.isShowNamespaced()) {
            settings.setShowOrgLocal(true);
        }
        // Saved before refiltering, so the stored settings match what the list shows.
        Preferences.setObjectPickerSettings(settings);
        setInput();
    }

    private void handleConnChange(Connection conn) {
        this.conn = conn;
        initAvailableObjects();
        setInput();
    }

    private void initAvailableObjects() {
        // A non-empty list from the options wins over the connection's objects. That list is used
        // as given, without the filterer or sorting, and a connection change does not replace it.
        if (!options.getAvailableObjects().isEmpty()) {
            this.availableSobjects = options.getAvailableObjects();
            return;
        }
        if (conn == null) return;

        this.availableSobjects = conn.getSobjects(false).getSobjects().stream()
                .filter(sobj -> options.getObjectsFilterer() == null ? true : options.getObjectsFilterer().test(sobj))
                .sorted(TypeUtils.compare(sobj -> sobj.getUILabel()))
                .collect(Collectors.toList());
    }

    private void refreshList() {
        Utils.runInProgressDialog("Refrshing Objects List...", IProgressMonitor.UNKNOWN, monitor -> conn.getSobjects(true));
        initAvailableObjects();
        setInput();
    }

    private void setInput() {
        widget.setAvailableItems(getAvailableItems());
    }

    private List<SobjectSummary> getAvailableItems() {
        // Keeps each object for which isFiltered returns true, given the current connection, which
        // may be null.
        return availableSobjects.stream()
                .filter(obj -> settings.isFiltered(conn, obj))
                .collect(Collectors.toList());
    }

    /**
     * Returns the list widget's current selection.
     */
    public List<SobjectSummary> getSelections() {
        return widget.getSelectedItems();
    }
}
