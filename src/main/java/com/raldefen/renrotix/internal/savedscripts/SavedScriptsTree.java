/*
 * Shows the saved-script folders as a filterable tree built from
 * SavedScriptsService.getFoldersTree, and reports the selected node's folder path to the handler
 * given at construction. The tree is rebuilt whenever Scripts_Updated is published. Its context
 * menu adds a folder under the selected node, or under the root when nothing is selected.
 */
package com.raldefen.renrotix.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatree.DataTree;
import com.raldefen.renrotix.internal.common.datatree.DataTreeOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class SavedScriptsTree extends RfeFillingComposite {

	private SavedScriptsService service = SavedScriptsService.INSTANCE;
	private DataTree<SavedScriptsTreeItem> tree;
	/**
	 * May be null, in which case selections are not reported.
	 */
	private Consumer<String> selectionHandler;

	public SavedScriptsTree(Composite parent, Consumer<String> selectionHandler) {
		super(parent);
		this.selectionHandler = selectionHandler;

		createTree();
		this.subs.subscribe(Events.Scripts_Updated, (event) -> {
			refreshFolders();
		});
	}

	private void refreshFolders() {
		setInput();
	}

	private void createTree() {
		DataTreeOptions<SavedScriptsTreeItem> options = new DataTreeOptions<>();
		options.setFilterPlaceholder("Search folders");
		options.setMenuHandler(mgr -> addMenuItems(mgr));
		options.setSelectionHandler(sels -> {
			if (selectionHandler != null && !sels.isEmpty()) {
				// the All root sends its blank folder path, so a folder named "all" stays a folder
				selectionHandler.accept(sels.get(0).getFolder());
			}
		});
		options.setShowFilter(true);

		tree = new DataTree<SavedScriptsTreeItem>(this, options);
		tree.getTree().setDragDetect(true);
		tree.getTree().addDragDetectListener(e -> System.out.println("Tree Drag Event: " + e.data));

		setInput();
	}

	private void setInput() {
		tree.getSelections();
		// The input is always a one-element list holding the shared root, rebuilt from the current
		// scripts.
		tree.setInput(Dtils.listOf(service.getFoldersTree()));
		// Opens up to ten levels after each rebuild.
		tree.expandToLevel(10);
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add("Add Folder", () -> addFolder());
	}

	/**
	 * The new node exists only in the tree. The next rebuild comes from the scripts' folders
	 * alone, so it drops the node unless some script uses that folder. A name containing "/" adds
	 * nested nodes.
	 */
	private void addFolder() {
		String folder = Utils.openInput("Folder Name", "Enter folder name");
		if (Dtils.isBlank(folder)) {
			return;
		}

		SavedScriptsTreeItem item = tree.getSelection();
		if (item == null) {
			item = service.getTreeRoot();
		}
		item.add(folder);
		tree.refresh(item);
	}

	public String getFolder() {
		SavedScriptsTreeItem item = tree.getSelection();
		// Gives "" for the root, null for the <blank> node, and the slash path otherwise.
		return item == null ? null : item.getFolder();
	}

}
