/*
 * Shows metadata types as a checkbox tree above a component filter widget, and reports what the
 * user picks through the two consumers given at construction. The tree is built from the types
 * handler's lists in this order: popular types, then supported types with indented names nested
 * under the entry before them, then foldered types, with blank-label items as separators. Each
 * foldered type's folder children are fetched through its own Utils.runInJob call. The connection
 * comes from the mode, or in compare mode both connections are merged with a diff status. Opening
 * or selecting items expands foldered types and forwards the rest to the types consumer.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatree.DataTree;
import com.raldefen.renrotix.internal.common.datatree.DataTreeOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.deployments.model.MetadataComponentFilter;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MetadataComponentsTree  extends RfeMarginComposite {

	/**
	 * Supplies the type name lists the tree is built from, and is handed out through
	 * getTypesHandler.
	 */
	private MetadataTypesHandler typesHandler = new MetadataTypesHandler();
	private SfdcConn connSource;
	private SfdcConn connTarget;
	/**
	 * Decides which connection folders come from and whether they are diffed; see getConnection
	 * and populateFolders.
	 */
	private MetadataComponentsMode mode;
	private DataTree<MetadataComponentsTreeItem> grid;
	private Consumer<List<MetadataComponentsTreeItem>> typesSelectionHandler;
	private Consumer<MetadataComponentFilter> filterSelectionHandler;
	private MetadataComponentFilterWidget filterWidget;

	public MetadataComponentsTree(Composite parent, SfdcConn connSource, SfdcConn connTarget, MetadataComponentsMode mode,
			Consumer<List<MetadataComponentsTreeItem>> typesSelectionHandler, Consumer<MetadataComponentFilter> filterSelectionHandler) {
		super(parent);
		
		this.connSource = connSource;
		this.connTarget = connTarget;
		this.mode = mode;
		this.typesSelectionHandler = typesSelectionHandler;
		this.filterSelectionHandler = filterSelectionHandler;
		
		RfeSash sash = new RfeSash(this, SWT.VERTICAL);
		
		createGrid(sash);
		createFilter(sash);
		sash.setSizes(60, 40);
		
		// Must follow createGrid, since setInput calls straight into the grid field.
		setInput();
	}
	
	private void createFilter(RfeSash sash) {
		filterWidget = new MetadataComponentFilterWidget(sash, filterSelectionHandler);
	}

	private void createGrid(RfeSash sash){
		
		DataTreeOptions<MetadataComponentsTreeItem> options= new DataTreeOptions<>();
		options.setCheckboxTree(true);
		options.setShowFilter(true);
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::listComponents);
		options.setUiLabelProvider(v -> {
			// Unchanged or unset items show the plain label; otherwise deleted items get a minus
			// and any other status a plus, e.g. a folder only in the target shows as Reports (-).
			if(v.getDiffStatus() == null || v.getDiffStatus() == DiffStatus.same) 
				return v.getLabel();
			else return v.getLabel() + " (" + (v.getDiffStatus().isDeleted()  ?"-" : "+") + ")";  
		});
		// Blank-label separator rows get no icon.
		options.setImageProvider(v -> Dtils.isBlank(v.getLabel()) ? null : "icons2/Module.png");
		
		// Ignores the event's argument and passes the grid's full current selection instead.
		options.setSelectionHandler(sels -> listComponents(grid.getSelections()));
		grid = new DataTree<>(sash, options);
	}
	
	
	private void setInput() {
		grid.setInput(buildTree());
	}
	
	private List<MetadataComponentsTreeItem> buildTree(){
		
		// With no connection at all the tree is empty, so no folder fetches start.
		if(connSource == null && connTarget == null) return new ArrayList<MetadataComponentsTreeItem>();
		
		List<MetadataComponentsTreeItem> items = new ArrayList<>();
		
		boolean filterItems = mode.isSelectionEnabled();
		
		if(!items.isEmpty()) items.add(new MetadataComponentsTreeItem(""));
		for(String ptype : typesHandler.getPopularTypesList()) { 
			items.add(new MetadataComponentsTreeItem(ptype));
		}
		
		items.add(new MetadataComponentsTreeItem(""));
		MetadataComponentsTreeItem prevItem = null;
		
		// Indented names need a non-indented entry before them; an indented first entry falls
		// through to the top level with its spaces trimmed and becomes the parent for later
		// indented names.
		for(String ptype : typesHandler.getSupprtedTypesList()) { 
			
			MetadataComponentsTreeItem pitem = new MetadataComponentsTreeItem(ptype.trim());
			// indented entries are child types of the preceding entry
			if(ptype.startsWith("    ") && prevItem != null) {
				prevItem.addChild(pitem);
			} else  {
				items.add(pitem);
				prevItem = pitem;
			}
			
		}

		items.add(new MetadataComponentsTreeItem(""));
		
		List<MetadataComponentsTreeItem> folderedTypes = new ArrayList<>();
		for(String ptype : typesHandler.getFolderedTypesList()) { 
			MetadataComponentsTreeItem pitem = new MetadataComponentsTreeItem(ptype.trim());
			// Looks up the first type for the untrimmed name; only the label is trimmed.
			MetadataType type = typesHandler.getTypes(ptype).get(0);
			pitem.setType(type);
			
			items.add(pitem);
			
			if(type.isFolderedType()) {
				pitem.setType(type);
				folderedTypes.add(pitem);
			}
		}		
		
		// The initial load passes force as false; only the Refresh Folders menu passes true.
		populateFolders(folderedTypes, false);
		
		return items;
	}
	
	private void populateFolders(List<MetadataComponentsTreeItem> items, boolean force) {
		for(MetadataComponentsTreeItem item : items ) {
			// Each foldered type gets its own job, and each job fills only that item's children.
			Utils.runInJob("Fetching Folders...", monitor -> populateFolders(item, force, monitor));	
		}
	}

	private void populateFolders(MetadataComponentsTreeItem item, boolean force, IProgressMonitor monitor) {
		monitor.beginTask("Refreshing " + item.getType().name() + " Folders...", IProgressMonitor.UNKNOWN);
		
		MetadataType type = item.getType().getFolderType();

		// A single loading placeholder stands in until the fetch returns; listComponents skips it
		// because of its loading flag.
		item.setChildren(Dtils.listOf(new MetadataComponentsTreeItem("Loading...").setLoading(true)));
		Utils.syncExec(() -> grid.refresh(item));
		

		// Example: source folders A and B with target folders B and C give A added, B same and C
		// deleted, sorted by label. Matching is by label, so if a label repeats in the source,
		// only the last copy stays in the map and only that copy becomes same.
		if(mode == MetadataComponentsMode.compare) {
			List<MetadataComponentsTreeItem> sourceItems = getFolders(connSource, type, force);
			List<MetadataComponentsTreeItem> targetItems = getFolders(connTarget, type, force);
			
			List<MetadataComponentsTreeItem> combinedItems = new ArrayList<>();
			Map<String, MetadataComponentsTreeItem> sourceItemsMap =  new HashMap<>();
			
			// folders only in source are added, only in target deleted, in both the same
			for(MetadataComponentsTreeItem sourceItem : sourceItems) {
				sourceItem.setDiffStatus(DiffStatus.added);
				combinedItems.add(sourceItem);
				sourceItemsMap.put(sourceItem.getLabel(), sourceItem);
			}
			
			for(MetadataComponentsTreeItem targetItem : targetItems) {
				MetadataComponentsTreeItem sourceItem = sourceItemsMap.get(targetItem.getLabel());
				if(sourceItem != null) {
					sourceItem.setDiffStatus(DiffStatus.same);
				} else {
					targetItem.setDiffStatus(DiffStatus.deleted);
					combinedItems.add(targetItem);
				}
			}
			
			Collections.sort(combinedItems, TypeUtils.compare(v-> v.getLabel()));
			item.setChildren(combinedItems);
		} else {
			// Other modes list folders from the single connection that getConnection picks.
			item.setChildren(getFolders(getConnection(), type, force));
		}
		
		// The second refresh replaces the placeholder with the fetched children.
		Utils.syncExec(() -> grid.refresh(item));
	}
	
	private List<MetadataComponentsTreeItem> getFolders(SfdcConn conn, MetadataType type, boolean force){
		MetadataListResult result = conn.getMetadataList(Dtils.listOf( new MetadataListReq(type)), force);
		
		return result.getComponents().stream()
			  .sorted(TypeUtils.compare(v -> v.getName()))
			  .map(v -> {
					// A namespaced folder is labelled with its namespace, e.g. name Sales and
					// namespace ns give Sales (ns), while the folder field keeps the bare name.
					String name = Dtils.isBlank(v.getNamespace()) ? v.getName() : v.getName() + " (" + v.getNamespace() + ")";
					// Children carry the type from getFolderedType, and because their folder is
					// set, isFolderedType is false for them, so they are forwarded rather than
					// toggled.
					return new MetadataComponentsTreeItem(name).setFolder(v.getName()).setType(type.getFolderedType());
			})
		  .collect(Collectors.toList());
	}
	
	private SfdcConn getConnection(){
		// Both delete modes read from the target; every other mode reads from the source.
		return (mode == MetadataComponentsMode.post_delete || mode == MetadataComponentsMode.pre_delete) ? connTarget : connSource;
	}
	
	private void listComponents(List<MetadataComponentsTreeItem> types) {
		List<MetadataComponentsTreeItem> toOpenItems = new ArrayList<>();
		for(MetadataComponentsTreeItem item : types) {
			// Loading placeholders are never forwarded or toggled.
			if(item.isLoading()) continue;
			
			// Foldered type items only expand or collapse; folder items and plain types are handed
			// on.
			if(item.getType() != null && item.isFolderedType()) {
				grid.toggle(item);
			} else {
				toOpenItems.add(item);
			}
		}
		// Called even when nothing qualifies, so the consumer may receive an empty list.
		typesSelectionHandler.accept(toOpenItems);
	}
	
	
	private void addMenuItems(RfeMenuManager mgr) {
		List<MetadataComponentsTreeItem> sels = grid.getSelections();
		// No menu entries are added when nothing is selected.
		if(!grid.isSelected()) return;
		
		// Select and Unselect act on highlighted rows, then push the new checked set to the
		// consumer just as a selection change would.
		mgr.add("Select", () -> {
			grid.select(grid.getHighlights());
			listComponents(grid.getSelections());
		});
		
		mgr.add("Unselect", () -> {
			grid.unselect(grid.getHighlights());
			listComponents(grid.getSelections());
		});
		
		// Refresh Folders is offered only when exactly one selected item is a foldered type, and
		// it refetches with force set.
		if(sels.size() == 1 && sels.get(0).isFolderedType()) {		
			mgr.add("Refresh Folders", () -> populateFolders(Dtils.listOf(sels.get(0)), true));
		} 
		
	}

	/**
	 * Rebuilds the tree from new items, which starts folder fetches again for the new connections.
	 */
	public void setConnections(SfdcConn connSource, SfdcConn connTarget) {
		this.connSource = connSource;
		this.connTarget = connTarget;
		setInput();
	}
	
	public MetadataTypesHandler getTypesHandler() {
		return typesHandler;
	}

}
