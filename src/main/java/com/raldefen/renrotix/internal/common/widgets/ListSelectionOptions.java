/*
 * Fluent configuration for a list-selection control. It holds the available and selected items,
 * label, search-label and image providers, single or multi selection, limits, and the
 * DatatableOptions whose columns are added through the addColumn overloads. Setters return this so
 * calls can be chained. The item lists are stored as given, not copied, so later changes by the
 * caller are seen here.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.utils.ImageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.graphics.Image;

public class ListSelectionOptions<T> {

	/**
	 * Null items show as an empty string; UILabelProvider items use their UI label, and anything
	 * else uses toString.
	 */
	public final Function<T, String> DEFAULT_LABEL_PROVIDER = (t) -> {
		if (t == null)
			return "";
		if (t instanceof UILabelProvider) {
			return ((UILabelProvider) t).getUILabel();
		} else {
			return t.toString();
		}
	};

	public final Function<T, Image> DEFAULT_IMAGE_PROVIDER = (t) -> ImageProvider.getViewerImage(t);

	private List<T> availableItems = new ArrayList<>();
	private List<T> selectedItems = new ArrayList<>();
	private Function<T, String> labelProvider = DEFAULT_LABEL_PROVIDER;
	/**
	 * Optional; while null, searching uses the display label provider.
	 */
	private Function<T, String> searchLabelProvider;
	private boolean multi = true;
	private boolean emptyIsOk;
	private DatatableOptions<T> datatableOptions = new DatatableOptions<>();
	private Function<T, Image> imageProvider = DEFAULT_IMAGE_PROVIDER;
	private Runnable doubleClickListener;
	/**
	 * Default is -1.
	 */
	private int maxSelections = -1;
	private boolean simpleButtonsLayout = false;
	private String searchMessage = "Search Items";
	private Consumer<RfeToolBar> toolbarConsumer;

	public ListSelectionOptions() {
	}

	public List<T> getAvailableItems() {
		return availableItems;
	}

	public ListSelectionOptions<T> setAvailableItems(List<T> allItems) {
		// Keeps the caller's list reference itself.
		this.availableItems = allItems;
		return this;
	}

	public List<T> getSelectedItems() {
		return selectedItems;
	}

	public ListSelectionOptions<T> setSelectedItems(List<T> selectedItems) {
		this.selectedItems = selectedItems;
		return this;
	}

	public Function<T, String> getLabelProvider() {
		return labelProvider;
	}

	public ListSelectionOptions<T> setLabelProvider(Function<T, String> labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public Function<T, String> getSearchLabelProvider() {
		// Returns the search label provider when one is set, otherwise the display label provider.
		return Dtils.firstNotNull(this.searchLabelProvider, this.labelProvider);
	}

	public ListSelectionOptions<T> setSearchLabelProvider(Function<T, String> searchLabelProvider) {
		this.searchLabelProvider = searchLabelProvider;
		return this;
	}

	public boolean isMulti() {
		return multi;
	}

	public ListSelectionOptions<T> setMulti(boolean multi) {
		this.multi = multi;
		return this;
	}

	public boolean isEmptyIsOk() {
		return emptyIsOk;
	}

	public ListSelectionOptions<T> setEmptyIsOk(boolean emptyIsOk) {
		this.emptyIsOk = emptyIsOk;
		return this;
	}

	public DatatableCol<T> addColumn(String label, DatatableColType type, int width,
			Function<T, Object> labelProvider) {
		// Searchability is derived from the type: a text column is searchable and any other type
		// is not. For example, addColumn("Name", text, 200, f) is searchable.
		return addColumn(label, type, width, type == DatatableColType.text, labelProvider, null, null, null);
	}

	public DatatableCol<T> addColumn(String label, DatatableColType type, int width, Function<T, Object> labelProvider,
			Function<T, Image> imageProvider) {
		return addColumn(label, type, width, type == DatatableColType.text, labelProvider, imageProvider, null, null);
	}

	public DatatableCol<T> addColumn(String label, DatatableColType type, int width, boolean searchable,
			Function<T, Object> labelProvider, Function<T, Image> imageProvider, Function<T, String> tooltipProvider,
			String nullString) {
		// Each column is created with a reference to these datatable options, and columns are
		// appended in call order.
		DatatableCol<T> col = new DatatableCol<>(this.datatableOptions, label, type, width, searchable, labelProvider,
				imageProvider, tooltipProvider, nullString);
		this.datatableOptions.getColumns().add(col);
		return col;
	}

	/**
	 * Unlike the other overloads, this one returns the options for chaining, not the column.
	 */
	public ListSelectionOptions<T> addColumn(DatatableCol<T> col) {
		this.datatableOptions.getColumns().add(col);
		return this;
	}

	public DatatableOptions<T> getDatatableOptions() {
		// Returns the live instance that addColumn appends to, so columns added later still appear
		// in it.
		return datatableOptions;
	}

	public Function<T, Image> getImageProvider() {
		return imageProvider;
	}

	public ListSelectionOptions<T> setImageProvider(Function<T, Image> imageProvider) {
		this.imageProvider = imageProvider;
		return this;
	}

	public Runnable getDoubleClickListener() {
		return doubleClickListener;
	}

	public ListSelectionOptions<T> setDoubleClickListener(Runnable doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
		return this;
	}

	public int getMaxSelections() {
		return maxSelections;
	}

	public ListSelectionOptions<T> setMaxSelections(int maxSelections) {
		this.maxSelections = maxSelections;
		return this;
	}

	public boolean isSimpleButtonsLayout() {
		return simpleButtonsLayout;
	}

	public ListSelectionOptions<T> setSimpleButtonsLayout(boolean simpleButtonsLayout) {
		this.simpleButtonsLayout = simpleButtonsLayout;
		return this;
	}

	public String getSearchMessage() {
		return searchMessage;
	}

	public ListSelectionOptions<T> setSearchMessage(String searchMessage) {
		this.searchMessage = searchMessage;
		return this;
	}

	public Consumer<RfeToolBar> getToolbarConsumer() {
		return toolbarConsumer;
	}

	public ListSelectionOptions<T> setToolbarConsumer(Consumer<RfeToolBar> toolbarConsumer) {
		this.toolbarConsumer = toolbarConsumer;
		return this;
	}

}
