package com.raldefen.renrotix.internal.common.datatree;

import com.raldefen.renrotix.internal.common.RfeFilteredTreeOptions;
import com.raldefen.renrotix.internal.common.RfeMenuManager;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Fluent options for a data tree whose elements are of type T; every setter returns this so calls
 * can be chained.
 */
public class DataTreeOptions<T> extends RfeFilteredTreeOptions {

	/**
	 * Flags start false and reference fields start null; nothing here sets a default, so callers
	 * must allow for unset handlers and providers.
	 */
	private boolean singleSelection;
	private boolean virtual;
	private boolean checkboxTree;
	private boolean showFilter;
	private boolean showHeader;

	private Consumer<RfeMenuManager> menuHandler;
	/**
	 * Open and selection handlers receive the affected elements as a list.
	 */
	private Consumer<List<T>> openHandler;
	private ITreeContentProvider contentProvider;
	private ILabelProvider labelProvider;
	/**
	 * Per-element text function, kept alongside the JFace labelProvider; each is set
	 * independently.
	 */
	private Function<T, String> uiLabelProvider;
	/**
	 * Maps an element to a String, not to an image object.
	 */
	private Function<T, String> imageProvider;
	private Consumer<List<T>> selectionHandler;
	private String treeId;

	/**
	 * @return the singleSelection
	 */
	public boolean isSingleSelection() {
		return singleSelection;
	}

	/**
	 * @param singleSelection the singleSelection to set
	 */
	public DataTreeOptions<T> setSingleSelection(boolean singleSelection) {
		this.singleSelection = singleSelection;
		return this;
	}

	/**
	 * @return the virtual
	 */
	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * @param virtual the virtual to set
	 */
	public DataTreeOptions<T> setVirtual(boolean virtual) {
		this.virtual = virtual;
		return this;
	}

	/**
	 * The flag is kept in this class's own field; the superclass is not called.
	 */
	@Override
	public boolean isCheckboxTree() {
		return checkboxTree;
	}

	/**
	 * Returning DataTreeOptions<T> narrows the inherited return type, so chained calls keep access
	 * to the tree-specific setters.
	 */
	@Override
	public DataTreeOptions<T> setCheckboxTree(boolean checkboxTree) {
		this.checkboxTree = checkboxTree;
		return this;
	}

	public boolean isShowFilter() {
		return showFilter;
	}

	public DataTreeOptions<T> setShowFilter(boolean showFilter) {
		this.showFilter = showFilter;
		return this;
	}

	/**
	 * @return the showHeader
	 */
	public boolean isShowHeader() {
		return showHeader;
	}

	/**
	 * @param showHeader the showHeader to set
	 */
	public DataTreeOptions<T> setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
		return this;
	}

	public Consumer<RfeMenuManager> getMenuHandler() {
		return menuHandler;
	}

	public DataTreeOptions<T> setMenuHandler(Consumer<RfeMenuManager> menuHandler) {
		this.menuHandler = menuHandler;
		return this;
	}

	public Consumer<List<T>> getOpenHandler() {
		return openHandler;
	}

	public DataTreeOptions<T> setOpenHandler(Consumer<List<T>> openHandler) {
		this.openHandler = openHandler;
		return this;
	}

	/**
	 * @return the contentProvider
	 */
	public ITreeContentProvider getContentProvider() {
		return contentProvider;
	}

	/**
	 * @param contentProvider the contentProvider to set
	 */
	public DataTreeOptions<T> setContentProvider(ITreeContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		return this;
	}

	/**
	 * @return the selectionHandler
	 */
	public Consumer<List<T>> getSelectionHandler() {
		return selectionHandler;
	}

	/**
	 * @param selectionHandler the selectionHandler to set
	 */
	public DataTreeOptions<T> setSelectionHandler(Consumer<List<T>> selectionHandler) {
		this.selectionHandler = selectionHandler;
		return this;
	}

	/**
	 * @return the treeId
	 */
	public String getTreeId() {
		return treeId;
	}

	/**
	 * @param treeId the treeId to set
	 */
	public DataTreeOptions<T> setTreeId(String treeId) {
		this.treeId = treeId;
		return this;
	}

	/**
	 * @return the labelProvider
	 */
	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	/**
	 * @param labelProvider the labelProvider to set
	 */
	public DataTreeOptions<T> setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	/**
	 * @return the uiLabelProvider
	 */
	public Function<T, String> getUiLabelProvider() {
		return uiLabelProvider;
	}

	/**
	 * @param uiLabelProvider the uiLabelProvider to set
	 */
	public DataTreeOptions<T> setUiLabelProvider(Function<T, String> uiLabelProvider) {
		this.uiLabelProvider = uiLabelProvider;
		return this;
	}

	/**
	 * @return the imageProvider
	 */
	public Function<T, String> getImageProvider() {
		return imageProvider;
	}

	/**
	 * @param imageProvider the imageProvider to set
	 */
	public DataTreeOptions<T> setImageProvider(Function<T, String> imageProvider) {
		this.imageProvider = imageProvider;
		return this;
	}

}
