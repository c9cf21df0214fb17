/*
 * Describes one datatable column: header label, optional name, type, width and order, plus per-row
 * functions for display, export, search and sort values, image, tooltip, colours, errors, picklist
 * values and config labels, and the getter/setter pair a cell editor uses. Setters return this, so
 * a column is built by chaining calls after one of the three constructors. It holds the shared
 * DatatableOptions, whose filter text drives the default background colour. Alignment is derived
 * from the type on first request and then cached.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.Consumer2;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.nebula.widgets.nattable.edit.gui.AbstractDialogCellEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class DatatableCol<T> implements UILabelProvider {
	
	/**
	 * Header text returned by getUILabel; also the fallback in getEffectiveName.
	 */
	private String label;
	/**
	 * Optional identifier; getEffectiveName tries it before the label.
	 */
	private String name;
	/**
	 * Read by getHalign and isBoolean; the one-argument constructor leaves it null, and getHalign
	 * needs it non-null unless an alignment was set first.
	 */
	private DatatableColType type;
	private Function<T, Object> exportValueProvider;
	/**
	 * Filled by both value constructors; the default background colour calls it on every row while
	 * filter text is present.
	 */
	private Function<T, Object> displayValueProvider;
	private Function<T, Object> searchValueProvider;
	private Function<T, Object> sortValueProvider;
	private Function<T, Image> imageProvider;
	private Function<T, String> tooltipProvider;
	private Function<T, Color> bgColorProvider;
	private Function<T, Color> fgColorProvider;
	/**
	 * False unless the nine-argument constructor or setSearchable sets it.
	 */
	private boolean searchable;
	
	private int width;
	/**
	 * Starts at Integer.MAX_VALUE, so any explicitly set order is never greater than the default.
	 */
	private int order = Integer.MAX_VALUE;
	private String nullString;
	/**
	 * Columns start editable, while editableOffline starts false.
	 */
	private boolean editable = true; 
	private boolean editableOffline;
	private Function<T, Object> editorValueGetter; 
	private Consumer2<T, Object> editorValueSetter;
	/**
	 * Starts as an empty mutable list; DatatableComboEditor uses it only when
	 * picklistValuesProvider is null.
	 */
	private List<String> picklistValues = new ArrayList<>();
	private Function<T, List<String>> picklistValuesProvider;
	/**
	 * Defaults to true; the setter stores its argument unchanged.
	 */
	private boolean restrictedPicklist = true; 
	
	/**
	 * Shared options object; the default background colour reads its filter text at call time, so
	 * later filter changes take effect without rebuilding the column.
	 */
	private DatatableOptions<T> options;

	private Function<T, List<String>> configLabelsProvider;

	/**
	 * Null until getHalign first derives it from the type or setHalign is called.
	 */
	private HAlign halign;
	private Function<T, List<String>> errorsProvider;
	private boolean textArea; 
	private AbstractDialogCellEditor dialogEditor;
	private Function<T, Boolean> updateStatusProvider;
	private boolean showUpdateStatus;
	private DatatableCellEditor<T> cellEditor;

	/**
	 * Only options is set; type, label and every provider stay null until the setters fill them.
	 */
	public DatatableCol(DatatableOptions<T> options) {
		this.options = options;
	}
	
	/**
	 * valueProvider becomes the display value provider; export, search and sort providers stay
	 * null and searchable stays false.
	 */
	public DatatableCol(DatatableOptions<T> options, String label, DatatableColType type, int width, Function<T, Object> valueProvider) {
		this.options = options;
		this.label = label;
		this.type = type;
		this.width = width;
		this.displayValueProvider = valueProvider;
	}
	
	/**
	 * labelProvider supplies each row's display value, not the header; the header text is the
	 * label argument.
	 */
	public DatatableCol(DatatableOptions<T> options, String label, DatatableColType type, int width, boolean searchable,  
			Function<T, Object> labelProvider, 
			Function<T, Image> imageProvider, 
			Function<T, String> tooltipProvider, String nullString) {
		this.options = options;
		this.label = label;
		this.type = type;
		this.width = width;
		this.searchable = searchable;
		this.displayValueProvider = labelProvider;
		this.imageProvider = imageProvider;
		this.tooltipProvider = tooltipProvider;
		setNullString(nullString);
	}
	
	/**
	 * Returns the raw label, not getEffectiveName.
	 */
	@Override
	public String getUILabel() {
		return label;
	}

	public DatatableColType getType() {
		return type;
	}

	public Function<T,Image> getImageProvider() {
		return imageProvider;
	}

	public Function<T, Object> getDisplayValueProvider() {
		return displayValueProvider;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public int getWidth() {
		return width;
	}

	public int getOrder() {
		return order;
	}

	public DatatableCol<T> setOrder(int order) {
		this.order = order;
		return this;
	}

	public DatatableCol<T> setWidth(int width) {
		this.width = width;
		return this;
	}

	public Function<T, String> getTooltipProvider() {
		return tooltipProvider;
	}

	public DatatableCol<T> setTooltipProvider(Function<T, String> tooltipProvider) {
		this.tooltipProvider = tooltipProvider;
		return this;
	}

	public String getNullString() {
		return nullString;
	}

	public DatatableCol<T> setNullString(String nullString) {
		this.nullString = nullString;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public DatatableCol<T> setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public List<String> getPicklistValues() {
		return picklistValues;
	}

	public DatatableCol<T> setPicklistValues(List<String> validValues) {
		this.picklistValues = validValues;
		return this;
	}

	public boolean isRestrictedPicklist() {
		return restrictedPicklist;
	}

	public DatatableCol<T> setRestrictedPicklist(boolean canAddNewValue) {
		this.restrictedPicklist = canAddNewValue;
		return this;
	}
	
	public Function<T, Object> getEditorValueGetter() {
		return editorValueGetter;
	}

	public DatatableCol<T> setEditorValueGetter(Function<T, Object> editorValueSupplier) {
		this.editorValueGetter = editorValueSupplier;
		return this;
	}

	public Consumer2<T, Object> getEditorValueSetter() {
		return editorValueSetter;
	}

	public DatatableCol<T> setEditorValueSetter(Consumer2<T, Object> editorValueConsumer) {
		this.editorValueSetter = editorValueConsumer;
		return this;
	}

	public DatatableCol<T> setSearchable(boolean searchable) {
		this.searchable = searchable;
		return this;
	}

	/**
	 * When no provider was set, a new function is returned on each call; it gives the highlight
	 * colour for rows whose display text contains the filter text, ignoring case, and null
	 * otherwise. Example: filter "abc" and display value "XABCY" become "abc" and "xabcy", which
	 * contains "abc", so the row is highlighted. A blank filter or blank display text returns null
	 * at once, leaving the default background. A provider set through setBgColorProvider replaces
	 * this behaviour entirely.
	 */
	public Function<T, Color> getBgColorProvider() {
		if(bgColorProvider == null) {
			Function<T, Color> bgProvider = (v) -> {
				if(Dtils.isBlank(options.getFilterText())) {
					return null;
				}
				
				// The display provider is evaluated again for every row and call, so no text is
				// cached.
				String text = TypeUtils.toString(this.displayValueProvider.apply(v));
				
				if(Dtils.isBlank(text)) {
					return null;
				}
				
				if(text.toLowerCase().contains(options.getFilterText().toLowerCase())) {
					return UIResources.getColor("#F6FC79");
				}
				return null;
			};
			
			return bgProvider;
		}
		
		return this.bgColorProvider;
	}

	public DatatableCol<T> setBgColorProvider(Function<T, Color> bgColorProvider) {
		this.bgColorProvider = bgColorProvider;
		return this;
	}

	public Function<T, Color> getFgColorProvider() {
		return fgColorProvider;
	}

	public DatatableCol<T> setFgColorProvider(Function<T, Color> fgColorProvider) {
		this.fgColorProvider = fgColorProvider;
		return this;
	}

	@Override
	public String toString() {
		return new StringBuilder("DatatableCol [label=").append(label).append(", type=").append(type).append("]")
				.toString();
	}

	public Function<T, List<String>> getConfigLabelsProvider() {
		return configLabelsProvider;
	}

	public DatatableCol<T> setConfigLabelsProvider(Function<T, List<String>> configLabelsProvider) {
		this.configLabelsProvider = configLabelsProvider;
		return this;
	}

	/**
	 * Picks right for number, percent and int_, centre for boolean_ and left for text, date,
	 * datetime and url; example: a percent column passes isNumberBased and gets right. The choice
	 * is stored in halign, so it is computed once, and setHalign(null) makes it be derived again
	 * on the next call.
	 */
	public HAlign getHalign() {
		if(halign == null) {
			if(type.isNumberBased()) {
				halign =  HAlign.right;
			} else if(type == DatatableColType.boolean_) {
				halign =  HAlign.center;
			} else {
				halign =  HAlign.left;
			}
		}
		return halign;
	}

	public DatatableCol<T> setHalign(HAlign halign) {
		this.halign = halign;
		return this;
	}

	public boolean isBoolean() {
		if(getType() == DatatableColType.boolean_) {
			return true;
		}
		
		return false;
	}

	public Function<T, List<String>> getErrorsProvider() {
		return errorsProvider;
	}

	public DatatableCol<T> setErrorsProvider(Function<T, List<String>> errorsProvider) {
		this.errorsProvider = errorsProvider;
		return this;
	}

	public boolean isTextArea() {
		return textArea;
	}

	public DatatableCol<T> setTextArea(boolean textArea) {
		this.textArea = textArea;
		return this;
	}

	public AbstractDialogCellEditor getDialogEditor() {
		return dialogEditor;
	}

	public DatatableCol<T> setDialogEditor(AbstractDialogCellEditor dialogEditor) {
		this.dialogEditor = dialogEditor;
		return this;
	}

	public Function<T, Boolean> getUpdateStatusProvider() {
		return updateStatusProvider;
	}

	public DatatableCol<T> setUpdateStatusProvider(Function<T, Boolean> updateStatusProvider) {
		this.updateStatusProvider = updateStatusProvider;
		return this;
	}

	public boolean isShowUpdateStatus() {
		return showUpdateStatus;
	}

	public DatatableCol<T> setShowUpdateStatus(boolean showUpdateStatus) {
		this.showUpdateStatus = showUpdateStatus;
		return this;
	}

	public DatatableCol<T> setImageProvider(Function<T, Image> imageProvider) {
		this.imageProvider = imageProvider;
		return this;
	}

	public String getName() {
		return name;
	}

	public DatatableCol<T> setName(String name) {
		this.name = name;
		return this;
	}
	
	/**
	 * Chooses between name and label through Dtils.firstNotBlank, passing name first.
	 */
	public String getEffectiveName() {
		return Dtils.firstNotBlank(this.name, this.label);
	}

	public boolean isEditableOffline() {
		return editableOffline;
	}

	public DatatableCol<T> setEditableOffline(boolean editableOffline) {
		this.editableOffline = editableOffline;
		return this;
	}

	/**
	 * Null unless set; the constructors fill only the display provider, not sort, search or
	 * export.
	 */
	public Function<T, Object> getSortValueProvider() {
		return sortValueProvider;
	}

	public DatatableCol<T> setSortValueProvider(Function<T, Object> sortValueProvider) {
		this.sortValueProvider = sortValueProvider;
		return this;
	}

	public Function<T, Object> getSearchValueProvider() {
		return searchValueProvider;
	}

	public DatatableCol<T> setSearchValueProvider(Function<T, Object> searchValueProvider) {
		this.searchValueProvider = searchValueProvider;
		return this;
	}

	public DatatableCellEditor<T> getCellEditor() {
		return cellEditor;
	}

	public DatatableCol<T> setCellEditor(DatatableCellEditor<T> cellEditor) {
		this.cellEditor = cellEditor;
		return this;
	}

	public Function<T, List<String>> getPicklistValuesProvider() {
		return picklistValuesProvider;
	}

	public DatatableCol<T> setPicklistValuesProvider(Function<T, List<String>> picklistValuesProvider) {
		this.picklistValuesProvider = picklistValuesProvider;
		return this;
	}

	public Function<T, Object> getExportValueProvider() {
		return exportValueProvider;
	}
	
	public DatatableCol<T> setExportValueProvider(Function<T, Object> valueProvider) {
		this.exportValueProvider = valueProvider;
		return this;
	}
	
	
	
}
