/*
 * An SWT composite that lists a connection's objects in a ListSelectionWidget and narrows them
 * with checkboxes for category, favorites, recents and origin, plus a package-name filter. The
 * constructor loads the sorted object list, restores the controls from a JSON preference and then
 * filters once. Each checkbox, button or filter-text change calls setInput, which reads every
 * control into a fresh prefs object, stores it as the preference and keeps the objects that
 * isObjectSelected accepts. Callers read the picked objects back through getSelections.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.model.ObjectPickerPrefs;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.favorite.FavoriteService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ObjectPickerWidget extends RfeFillingComposite {
    /**
     * syncModelToUI reads and syncUIToModel writes the filter choices as JSON under this key.
     */
    private static final String OBJECT_PICKER_PREFERENCES = "objectPicker.preferences.v2";

    private Connection conn;

    /**
     * Holds the connection's objects after the options filterer, sorted by UI label; this list
     * stays empty while there is no connection.
     */
    private List<SobjectSummary> availableSobjects = new ArrayList<>();

    private ObjectPickerOptions options;

    private ListSelectionWidget<SobjectSummary> widget;
    private Button chkFavorites;
    private Button chkRecents;
    private Button chkStandardData;
    private Button chkCustomData;
    private Button chkCustomSettings;
    private Button chkAllOthers;
    private Button chkMetadata;
    private Button chkCustomMetadata;
    private Button btnRefreshList;
    private Button chkOrgLocal;
    private Button chkPackaged;
    private RfeText txtPackageFilter;
    private ComboConns conns;

    public ObjectPickerWidget(Composite parent, Connection conn, ObjectPickerOptions options) {
        super(parent);

        this.conn = conn;
        this.options = options;

        // Must run before setInput, because setInput only filters this list and never loads it.
        initAvailableObjects();

        ListSelectionOptions<SobjectSummary> listOptions = new ListSelectionOptions<>();
        listOptions.setSelectedItems(options.getSelectedObjects());
        listOptions.setMulti(options.isMulti());
        listOptions.setDoubleClickListener(options.getDoubleClickListener());

        widget = new ListSelectionWidget<>(this, listOptions);

        Composite composite = new Composite(this, SWT.NONE);
        // Four columns: the label and the button row each span two cells, so the eight category
        // checkboxes fill two rows of four. The separator spans the full row, and the origin row
        // holds two checkboxes plus the filter text spanning two cells.
        composite.setLayout(new GridLayout(4, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblSelectKindOf = new Label(composite, SWT.NONE);
        lblSelectKindOf.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        lblSelectKindOf.setText("Select kind of Objects to show in the list");

        Composite typeButtonsComposite = new Composite(composite, SWT.NONE);
        typeButtonsComposite.setLayout(new GridLayout(3, false));
        typeButtonsComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));

        Button btnShowAll = new Button(typeButtonsComposite, SWT.NONE);
        btnShowAll.setText("Show All");
        btnShowAll.addSelectionListener(Utils.newSelectionAdapter(e -> showAll()));

        Button btnHideAll = new Button(typeButtonsComposite, SWT.NONE);
        btnHideAll.setText("Hide All");
        btnHideAll.addSelectionListener(Utils.newSelectionAdapter(e -> hideAll()));

        btnRefreshList = new Button(typeButtonsComposite, SWT.NONE);
        btnRefreshList.setText("Refresh List");
        btnRefreshList.addSelectionListener(Utils.newSelectionAdapter(e -> refreshList()));

        chkFavorites = new Button(composite, SWT.CHECK);
        chkFavorites.setText("Favorites");
        chkFavorites.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        chkRecents = new Button(composite, SWT.CHECK);
        chkRecents.setText("Recents");
        chkRecents.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        chkStandardData = new Button(composite, SWT.CHECK);
        chkStandardData.setText("Standard Data");
        chkStandardData.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        chkCustomData = new Button(composite, SWT.CHECK);
        chkCustomData.setText("Custom Data");
        chkCustomData.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        chkCustomSettings = new Button(composite, SWT.CHECK);
        chkCustomSettings.setText("Custom Settings");
        chkCustomSettings.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));
        chkCustomMetadata = new Button(composite, SWT.CHECK);
        chkCustomMetadata.setText("Custom Metadata");
        chkCustomMetadata.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        chkMetadata = new Button(composite, SWT.CHECK);
        chkMetadata.setText("Metadata");
        chkMetadata.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        chkAllOthers = new Button(composite, SWT.CHECK);
        chkAllOthers.setText("Others");
        chkAllOthers.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        Label separatorLabel = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

        chkOrgLocal = new Button(composite, SWT.CHECK);
        chkOrgLocal.setText("From Org Local");
        chkOrgLocal.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        chkPackaged = new Button(composite, SWT.CHECK);
        chkPackaged.setText("From Managed Packages");
        chkPackaged.addSelectionListener(Utils.newSelectionAdapter(e -> setInput()));

        txtPackageFilter = new RfeText(composite);
        txtPackageFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        txtPackageFilter.setMessage("Enter comma separated list of package names filters");
        // Every keystroke rebuilds the list and also rewrites the stored preference through
        // syncUIToModel.
        txtPackageFilter.addModifyListener(Utils.newModifyListener(val -> setInput()));

        if (conns != null) {
            handleConnChange(conns.getConnection());
        }
        // Restoring the controls must come first: setInput calls syncUIToModel, which would
        // otherwise save the still-unchecked boxes over the stored preference.
        syncModelToUI();
        setInput();
    }

    /**
     * Replaces the connection, reloads its objects and refilters, in that order.
     */
    private void handleConnChange(Connection conn) {
        this.conn = conn;
        initAvailableObjects();
        setInput();
    }

    private void initAvailableObjects() {
        // With no connection, the previous list is kept, which is still empty on the first call.
        if (conn == null) return;

        // Passes false here, whereas refreshList first calls with true and then comes back here to
        // read the result. A null filterer keeps every object.
        this.availableSobjects = conn.getSobjects(false).getSobjects().stream()
                .filter(sobj -> options.getObjectsFilterer() == null ? true : options.getObjectsFilterer().test(sobj))
                .sorted(TypeUtils.compare(sobj -> sobj.getUILabel()))
                .collect(Collectors.toList());
    }

    /**
     * Each category box is checked when its type is in the shown types, and the package filters
     * are joined with commas, for example [a, b] becomes "a,b".
     */
    private void syncModelToUI() {
        ObjectPickerPrefs prefs = Preferences.getJson(OBJECT_PICKER_PREFERENCES, ObjectPickerPrefs.class);
        chkAllOthers.setSelection(prefs.isShowAllOthers());
        chkFavorites.setSelection(prefs.isShowFavorites());
        chkRecents.setSelection(prefs.isShowRecents());
        chkCustomData.setSelection(prefs.getShownObjectTypes().contains(ObjectType.custom_data));
        chkCustomMetadata.setSelection(prefs.getShownObjectTypes().contains(ObjectType.custom_metadata));
        chkCustomSettings.setSelection(prefs.getShownObjectTypes().contains(ObjectType.custom_settings));
        chkMetadata.setSelection(prefs.getShownObjectTypes().contains(ObjectType.metadata));
        chkStandardData.setSelection(prefs.getShownObjectTypes().contains(ObjectType.standard_data));

        chkOrgLocal.setSelection(prefs.isShowOrgLocal());
        chkPackaged.setSelection(prefs.isShowPackaged());
        txtPackageFilter.setText(String.join(",", prefs.getPackageFilters()));
    }

    /**
     * Builds the prefs from the controls and also persists them, so every refilter saves the
     * current choices. The filter text is split with Dtils.fromCsv.
     */
    private ObjectPickerPrefs syncUIToModel() {
        ObjectPickerPrefs prefs = new ObjectPickerPrefs();
        prefs.setShowAllOthers(chkAllOthers.getSelection());
        prefs.setShowFavorites(chkFavorites.getSelection());
        prefs.setShowRecents(chkRecents.getSelection());
        prefs.setShowOrgLocal(chkOrgLocal.getSelection());
        prefs.setShowPackaged(chkPackaged.getSelection());
        prefs.setPackageFilters(Dtils.fromCsv(txtPackageFilter.getText()));

        List<ObjectType> types = new ArrayList<>();
        if (chkCustomData.getSelection()) types.add(ObjectType.custom_data);
        if (chkCustomMetadata.getSelection()) types.add(ObjectType.custom_metadata);
        if (chkCustomSettings.getSelection()) types.add(ObjectType.custom_settings);
        if (chkMetadata.getSelection()) types.add(ObjectType.metadata);
        if (chkStandardData.getSelection()) types.add(ObjectType.standard_data);

        prefs.setShownObjectTypes(types);

        Preferences.setJson(OBJECT_PICKER_PREFERENCES, prefs);
        return prefs;
    }


    private void refreshList() {
        // The reload's return value is discarded; initAvailableObjects then reads the objects
        // through getSobjects(false).
        Utils.runInProgressDialog("Refrshing Objects List...", IProgressMonitor.UNKNOWN, monitor -> conn.getSobjects(true));
        initAvailableObjects();
        setInput();
    }

    private void hideAll() {
        // Only the category, favorites and recents boxes change; the origin boxes and the package
        // filter keep their state.
        Utils.unselect(chkAllOthers, chkCustomData, chkCustomMetadata, chkCustomSettings, chkFavorites, chkMetadata, chkRecents, chkStandardData);
        setInput();
    }

    private void showAll() {
        Utils.select(chkAllOthers, chkCustomData, chkCustomMetadata, chkCustomSettings, chkFavorites, chkMetadata, chkRecents, chkStandardData);
        setInput();
    }

    private void setInput() {
        widget.setAvailableItems(getAvailableItems());
    }

    private List<SobjectSummary> getAvailableItems() {
        // Returns before syncUIToModel, so no preference is written while there is no connection.
        if (conn == null) return new ArrayList<>();

        ObjectPickerPrefs pref = syncUIToModel();
        return availableSobjects.stream()
                .filter(obj -> isObjectSelected(pref, obj))
                .collect(Collectors.toList());
    }

    /**
     * Two gates can reject an object before any of four reasons can accept it. Take Org Local
     * checked, Packaged unchecked and a packaged object: the outer test is true, the inner test
     * gives (true && false) || (false && ...) = false, and its negation rejects the object. With
     * both boxes checked, every object passes the first gate.
     */
    private boolean isObjectSelected(ObjectPickerPrefs pref, SobjectSummary obj) {
        // with neither origin checked, objects of any namespace pass
        if ((pref.isShowOrgLocal() || pref.isShowPackaged()) &&
                !(pref.isShowOrgLocal() && MetadataUtils.isOrgLocal(conn.getOrgNamespace(), obj.getNamespace()) ||
                        pref.isShowPackaged() && !MetadataUtils.isOrgLocal(conn.getOrgNamespace(), obj.getNamespace())))
            return false;

        // a non-empty package filter keeps only packaged objects whose namespace is listed
        if (!pref.getPackageFilters().isEmpty() && !MetadataUtils.isOrgLocal(conn.getOrgNamespace(), obj.getNamespace())
                && pref.getPackageFilters().stream().noneMatch(p -> p.equalsIgnoreCase(obj.getNamespace())))
            return false;

        // A category in the shown types accepts the object immediately, whatever the favorites or
        // recents state.
        if (pref.getShownObjectTypes().contains(obj.getObjectCategory())) return true;

        // "Others" only accepts categories that the prefs list in getAllOtherObjectTypes.
        if (pref.isShowAllOthers() && pref.getAllOtherObjectTypes().contains(obj.getObjectCategory())) return true;

        // Favorites are looked up by connection id and object name.
        if (pref.isShowFavorites() && FavoriteService.instance.isFavoriteObject(conn.getId(), obj.getName())) {
            return true;
        }
        // Recents come from the shared service history, which is keyed by name only, so a name
        // picked under any connection counts.
        if (pref.isShowRecents() && ObjectPickerService.instance.isRecentlyPicked(obj)) {
            return true;
        }
        // Nothing matched, so the object is hidden; with all category, favorites and recents boxes
        // unchecked, the list is empty.
        return false;
    }

    /**
     * Returns the list widget's current selection, not the filtered list.
     */
    public List<SobjectSummary> getSelections() {
        return widget.getSelectedItems();
    }
}
