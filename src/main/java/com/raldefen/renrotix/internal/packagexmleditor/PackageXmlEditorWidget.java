/*
 * Edits a package manifest as a table of metadata components. The constructor builds the toolbar
 * and grid, loads the file (or starts from an empty package with a default version), and shows the
 * list. Every add path ends in add(type, fullName, updateDirty), which normalizes the type, skips
 * case-insensitive duplicates through a lazily built key map, and can mark the editor dirty. The
 * components list is the working state, while pkg keeps the version and other properties; pkg's
 * types are rebuilt from the list only when getPackageXml runs. Each change to the dirty state is
 * passed to the dirty listener.
 */
package com.raldefen.renrotix.internal.packagexmleditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.DatatableViewerDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.deployments.MetadataComponentsDialog;
import com.raldefen.renrotix.internal.deployments.MetadataComponentsMode;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.MultiMap;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PackageXmlEditorWidget extends RfeMarginComposite {

	private RfeToolBar tb;
	private File file;
	private Datatable<MetadataResource> grid;
	/**
	 * Working list shown in the grid and the source from which the package's types are rebuilt.
	 */
	private List<MetadataResource> components = new ArrayList<>();
	/**
	 * Case-insensitive lookup keyed by getMapKey; null means it must be rebuilt from components by
	 * getComponentsMap.
	 */
	private Map<String, Boolean> componentsMap;
	/**
	 * Holds version and properties; its types array is stale until syncComponentsToPackage copies
	 * the list into it.
	 */
	private Package pkg = new Package();
	private boolean dirty;
	private Consumer<Boolean> dirtyListener;

	public PackageXmlEditorWidget(Composite parent, File file) {
		super(parent, SWT.NONE);
		this.file = file;

		// The toolbar is built first because the grid's status consumer and setInput's search
		// lookup both read tb.
		createToolBar();
		createGrid();

		initContent();
		grid.setInput(components);
		// A null query starts the grid with no search filter.
		grid.setSearchRows(null);
	}

	private void initContent() {

		// A missing or invalid file leaves the empty Package, so a new file starts with no
		// components.
		if (Dtils.isValidFile(file.getAbsolutePath())) {
			pkg = MetadataUtils.readFile(file, Package.class);
			// Loading existing content passes false so opening the file does not count as an edit.
			addContent(pkg, false);
		}

		if (Dtils.isBlank(pkg.getVersion())) {
			pkg.setVersion(String.valueOf(65.0));
		}
		// Always ends clean and notifies the listener, including after a refresh.
		updateDirty(false);
	}

	private void createGrid() {
		Utils.dispose(this.grid);
		DatatableOptions<MetadataResource> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setRecordsPlural("Components");
		options.setStatusConsumer(status -> tb.setStatus(status));
		options.addColumn("Type", DatatableColType.text, 200, v -> v.getType(),
				v -> UIResources.getImage("metadata_file.png"));
		options.addColumn("Name", DatatableColType.text, 300, v -> v.getName());
		options.addColumn("Namespace", DatatableColType.text, 300, v -> v.getNamespace());
		options.addColumn("Parent", DatatableColType.text, 300, v -> v.getParent());

		grid = new Datatable<>(this, options);
	}

	private void createToolBar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(() -> refresh());
		tb.separator();
		tb.addSearch("default", "Search Components", "Searches for components in the package xml", val -> search());
		tb.separator();
		tb.addMenu("Add Components", null, null, mgr -> {
			mgr.add("Manually", this::addManually);
			mgr.add("From Package.xml", this::addFromPackageXml);
			mgr.add("From Package.xml in Clipboard", this::addFromClipboard);
			mgr.add("From Multiple Package.xmls", this::addMultiple);
			mgr.add("From Source Folder", this::addFromSource);
			mgr.add("From Connection", this::addFromConnection);
		});
		tb.button(null, "Edit Properties", "Edit Package Properties", this::editProperties);
		tb.addMenu("Delete", "progress_rem.gif", null, mgr -> {
			mgr.add("Selected", this::deleteSelected);
			mgr.add("All", this::deleteAll);
		});

		tb.addMenuActions(mgr -> {
			mgr.add("Retrieve", this::retrieve);
			mgr.add("Deploy", this::deploy);
			mgr.separator();
			mgr.add("View Summary", this::viewSummary);
		});
		tb.separator();
		tb.buttonSave(() -> save());

		tb.separator();
		tb.addStatus();
	}

	private void refresh() {
		if (isDirty()) {
			// Declining keeps the unsaved edits untouched.
			if (!Utils.openQuestion("Discard Changes?", "Package details are updated. Do you wish to discard change refresh?")) {
				return;
			}
		}
		
		// refresh contents
		pkg = new Package();
		// List and map are cleared before re-reading; otherwise hasComponent would treat every
		// re-read entry as a duplicate and skip it.
		clearComponents();
		initContent();
		setInput();
	}

	private void addFromConnection() {
		MetadataComponentsDialog dialog = new MetadataComponentsDialog(Utils.getMainShell(), null, null, null,
				MetadataComponentsMode.packagexmlselect);
		
		if (!Utils.isOk(dialog.open())) {
			return;
		}		

		dialog.getSelection().forEach(comp -> add(comp.getType().name(), comp.getFullName(), true));
		setInput();
	}

	/**
	 * Callback-driven picker: the consumer adds the chosen components as dirty and refreshes the
	 * grid.
	 */
	private void addFromConnectionOld() {
		PackageXmlEditorComponentsPickerDialog dialog = new PackageXmlEditorComponentsPickerDialog(Utils.getMainShell(),
				comps -> {
					comps.forEach(comp -> add(comp.getType().name(), comp.getFullName(), true));
					setInput();
				});

		if (!Utils.isOk(dialog.open())) {
			return;
		}
	}

	private void deploy() {
		// The save command runs before the deploy action is opened on the file.
		save();
		ActionsManager.instance.openDeployAdhoc(file);
	}

	private void retrieve() {
		save();
		ActionsManager.instance.openRetrieveAdhoc(file);
	}

	public void save() {
		Utils.executeCommand("org.eclipse.ui.file.save");
	}

	private void syncComponentsToPackage() {

		// Groups full names by type name, e.g. ApexClass A, ApexClass B and CustomObject C give
		// two PackageTypeMembers entries, the first with two members.
		MultiMap<String, String> compsMap = new MultiMap<>();
		for (MetadataResource comp : components) {
			compsMap.put(comp.getType().name(), comp.getFullName());
		}

		List<PackageTypeMembers> mems = new ArrayList<>();
		for (String type : compsMap.keySet()) {
			PackageTypeMembers mem = new PackageTypeMembers();
			mem.setName(type);
			mem.setMembers(compsMap.get(type).toArray(new String[compsMap.get(type).size()]));
			mems.add(mem);
		}
		pkg.setTypes(mems.toArray(new PackageTypeMembers[mems.size()]));
	}

	private void deleteSelected() {
		List<MetadataResource> sels = grid.getSelections();

		if (sels.isEmpty()) {
			Utils.setStatusError("No Components are selected to delete. Please select one or more Components and try again");
			return;
		}

		delete(sels);
	}

	private void delete(List<MetadataResource> sels) {
		// Case-insensitive keys match the same way componentsMap does.
		Map<String, Boolean> map = Dtils.newMapIgnoreCase();
		sels.forEach(v -> map.put(getMapKey(v.getType().name(), v.getFullName()), true));

		// A new list is built instead of removing in place; deleteAll passes the live list, and
		// the key map above is filled before it is replaced, so everything is removed.
		this.components = components.stream()
				.filter(v -> !map.containsKey(getMapKey(v.getType().name(), v.getFullName())))
				.collect(Collectors.toList());
		// The key map is dropped and rebuilt lazily from the new list on the next lookup.
		this.componentsMap = null;
		setInput();
		updateDirty(true);
	}

	private void deleteAll() {

		if (!Utils.openQuestion("Delete All?", "Are you sure you delete all components from the package?")) {
			return;
		}

		delete(components);
	}

	private void addFromSource() {

		String path = Utils.openDirOpenDialog("Select folder containing source files", null);
		if (Dtils.isBlank(path)) {
			return;
		}

		if (!Dtils.isValidDir(path)) {
			Utils.setStatusError(new StringBuilder("Specified path ").append(path).append(" is not valid!").toString());
			return;
		}

		// Each file's path relative to the chosen folder is turned into a resource; files that
		// yield no resource are dropped.
		Utils.runInProgressDialog("Adding components from source...", IProgressMonitor.UNKNOWN, monitor -> {
			Dtils.listFiles(new File(path)).stream()
					.map(file -> MetadataUtils.createResourceFromPath(Dtils.relativize(path, file.getAbsolutePath())))
					.filter(Objects::nonNull).forEach(v -> add(v.getType().name(), v.getFullName(), true));
		});

		setInput();
	}

	/**
	 * Reapplies the current search query so a filter stays in effect after the content changes.
	 */
	private void setInput() {
		grid.setInput(components);
		grid.setSearchRows(tb.getSearchQuery());
		grid.refresh();
	}

	private void addManually() {
		PackageXmlEditorAddComponentsManuallyDialog dialog = new PackageXmlEditorAddComponentsManuallyDialog(
				Utils.getMainShell(), compsMap -> {

					for (String type : compsMap.keySet()) {
						for (String fullName : compsMap.get(type)) {
							add(type, fullName, true);
						}
					}
				});

		// The dialog's callback does the adding; the grid is refreshed whatever the dialog
		// returns.
		dialog.open();
		setInput();
	}

	private void addMultiple() {
		PackageXmlEditorAddMultipleDialog dialog = new PackageXmlEditorAddMultipleDialog(Utils.getMainShell());
		if (Utils.isOk(dialog.open())) {
			add(dialog.getPackageContents());
			setInput();
		}
	}

	private void add(Map<MetadataType, Set<String>> compsMap) {
		for (MetadataType type : compsMap.keySet()) {
			for (String fullName : compsMap.get(type)) {
				add(type.name(), fullName, true);
			}
		}
	}

	private void addFromPackageXml() {
		String file = Utils.openFileOpenDialog("package.xml", Dtils.listOf("*"));
		if (Dtils.isBlank(file)) {
			return;
		}

		// A parse failure becomes null instead of an exception, leading to the status error below.
		Package pkg = Dtils.tryOf(() -> MetadataUtils.readFile(new File(file), Package.class), null);

		if (pkg == null) {
			Utils.setStatusError(new StringBuilder("Could not parse the file ").append(file)
					.append(". Please ensure that content is valid Package.xml format").toString());
			return;
		}

		addContent(pkg, true);
		setInput();
	}

	private void addFromClipboard() {
		String text = Utils.getClipboardText();
		if (Dtils.isBlank(text)) {
			Utils.setStatusError("There is no text in clipboard");
			return;
		}

		Package pkg = Dtils.tryOf(() -> MetadataUtils.readMetadata(text, Package.class), null);

		if (pkg == null) {
			Utils.setStatusError(
					"Could not parse the clipboard content. Please ensure that content is valid Package.xml format");
			return;
		}

		addContent(pkg, true);
		setInput();
	}

	/**
	 * updateDirty is passed through: initial loads use false, user imports use true.
	 */
	private void addContent(Package pkg, boolean updateDirty) {

		for (PackageTypeMembers mems : pkg.getTypes()) {
			for (String fullName : mems.getMembers()) {
				add(mems.getName(), fullName, updateDirty);
			}
		}

	}
	
	private void editProperties() {
		// Only a confirmed dialog marks the package dirty.
		if (Utils.isOk(new PackagePropertiesDialog(Utils.getMainShell(), pkg).open())) {
			updateDirty(true);			
		}
	}

	private void search() {
		grid.setSearchRows(tb.getSearchQuery());
	}

	/**
	 * Empty override lets SWT accept this subclass of a composite.
	 */
	@Override
	protected void checkSubclass() {
	}

	private boolean hasComponent(String type, String fullName) {
		return getComponentsMap().containsKey(getMapKey(type, fullName));
	}

	public void add(String type, String fullName, boolean updateDirty) {

		// Strips the " (*)" marker, e.g. "ApexClass (*)" becomes "ApexClass".
		type = StringUtils.remove(type, " (*)").trim();
		
		MetadataType typeObj = MetadataType.getType(type);
		// Folder types are stored under their foldered type, so a folder and its contents share
		// one type.
		MetadataType storedType = typeObj.isFolderType() ? typeObj.getFolderedType() : typeObj;

		// hasComponent builds componentsMap when it is null, which guarantees it is non-null for
		// the put below.
		if (hasComponent(storedType.name(), fullName)) {
			return;
		}
		
		MetadataResource comp = new MetadataResource(storedType, fullName);
		components.add(comp);
		// Keeps the key map in step with the list so later duplicates are caught.
		componentsMap.put(getMapKey(storedType.name(), fullName), true);

		if (updateDirty) {
			updateDirty(true);
		}
	}

	/**
	 * Rebuilds lazily after delete has nulled the map.
	 */
	public Map<String, Boolean> getComponentsMap() {
		if (componentsMap == null) {
			componentsMap = Dtils.newMapIgnoreCase();
			for (MetadataResource comp : components) {
				componentsMap.put(getMapKey(comp.getType().name(), comp.getFullName()), true);
			}
		}
		return componentsMap;
	}

	private String getMapKey(String type, String fullName) {
		// Key is "type-fullName", e.g. "ApexClass-Foo"; String.valueOf turns a null type into
		// "null".
		return new StringBuilder(String.valueOf(type)).append("-").append(fullName).toString();
	}

	private void viewSummary() {
		// Per type, counts explicit members, while a "*" member sets the wildcard flag instead;
		// e.g. ApexClass with "*", "A", "B" gives count 2 and wildcard true.
		Map<String, PackageXmlStatEntry> statsMap = Dtils.newMapIgnoreCase();

		for (MetadataResource comp : components) {
			// Reuses the type's entry when present; the fresh entry is built on each pass but kept
			// only for a new type.
			PackageXmlStatEntry entry = Dtils.firstNotNull(statsMap.get(comp.getType().name()), new PackageXmlStatEntry());
			entry.setType(comp.getType());
			if ("*".equals(comp.getFullName())) {
				entry.setUsesWildcard(true);
			} else {
				entry.setCount(entry.getCount() + 1);
			}
			statsMap.put(comp.getType().name(), entry);
		}

		// Rows are sorted by their metadata type.
		List<PackageXmlStatEntry> stats = statsMap.values().stream().sorted(TypeUtils.compare(v -> v.getType())).collect(Collectors.toList());

		// Empty only when there are no components at all.
		if (stats.isEmpty()) {
			Utils.setStatusError("No Components to show stats");
			return;
		}

		DatatableOptions<PackageXmlStatEntry> options = new DatatableOptions<>();
		options.addColumn("Type", DatatableColType.text, 200, v -> v.getType(),
				v -> UIResources.getImage("metadata_folder.png"));
		options.addColumn("Members Count", DatatableColType.number, 100, v -> v.getCount());
		options.addColumn("Uses Wildcards", DatatableColType.boolean_, 100, v -> v.isUsesWildcard());
		

		DatatableViewerDialog<PackageXmlStatEntry> dialog = new DatatableViewerDialog<>(Utils.getMainShell(),
				"Package.xml Components Summary", "Shows the summary of Components in the package.xml", options,
				stats);
		dialog.open();
	}

	private void updateDirty(boolean dirty) {
		// The listener is notified on every call, even when the value is unchanged.
		this.dirty = dirty;
		if (this.dirtyListener != null) {
			this.dirtyListener.accept(dirty);
		}
	}

	public void setDirtyListener(Consumer<Boolean> dirtyListener) {
		this.dirtyListener = dirtyListener;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setPackageXml(String xmlContent) {
		// Blank content yields an empty package; otherwise the XML is parsed, and components are
		// replaced without marking dirty.
		if (Dtils.isBlank(xmlContent)) {
			this.pkg = new Package();
		} else {
			this.pkg = MetadataUtils.readMetadata(xmlContent, Package.class);
		}
		if (Dtils.isBlank(pkg.getVersion())) {
			this.pkg.setVersion("65.0");
		}

		clearComponents();
		addContent(pkg, false);
		setInput();
	}

	private void clearComponents() {
		components.clear();
		if (componentsMap != null) {
			componentsMap.clear();
		}
	}

	public String getPackageXml() {
		// Types are rebuilt from the list first so additions and deletions reach the written XML.
		syncComponentsToPackage();
		return MetadataUtils.writeToString(pkg);
	}

	/**
	 * Called once the content has been saved elsewhere, to reset the flag and notify the listener.
	 */
	public void clearDirty() {
		updateDirty(false);
	}
}
