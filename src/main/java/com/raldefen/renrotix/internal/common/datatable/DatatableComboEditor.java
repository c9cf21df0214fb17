/*
 * Edits a column with a combo box whose items are rebuilt each time a cell opens: a blank entry,
 * then the column's picklist, plus the current value at position 1 when it is not listed. The
 * combo works in indexes, so getValue turns the cell value into an index and setValue turns the
 * chosen index back into text, or null for the blank, before the column's setter runs.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CCombo;

public class DatatableComboEditor<T> extends DatatableCellEditor<T> {
	
	private static final String BLANK = "";
	
	private DatatableCol<T> col;
	private ComboBoxCellEditor comboEditor;
	private CCombo combo;
	private List<String> picklistValues;

	public DatatableComboEditor(TreeViewer viewer, DatatableCol<T> col) {
		super(viewer, col, createEditor(viewer, col));
		this.col = col;
		this.comboEditor = ((ComboBoxCellEditor) editor);
		this.combo = (CCombo)comboEditor.getControl();
	}

	@Override
	protected Object getValue(Object element) {
		if(element == null) {
			return 0;
		}
		String value = TypeUtils.toString(super.getValue(element));
		List<String> picklistValues = getPicklistValues(element);
		// A null value goes through Dtils.emptyIfNull so it can match the blank entry and is never
		// inserted.
		Integer index = picklistValues.indexOf(Dtils.emptyIfNull(value));
		
		if(index < 0 && value != null) {
			// Example: picklist [A, B] and value C give items ["", A, B], no match, then ["", C,
			// A, B] with index 1.
			picklistValues.add(1, value);
			index = 1;
		}
		
		comboEditor.setItems(Utils.toArray(picklistValues));
		return index;
	}

	private List<String> getPicklistValues(Object element) {
		if(col.getPicklistValuesProvider() != null) {
			picklistValues = col.getPicklistValuesProvider().apply((T)element);
		} else {
			picklistValues = col.getPicklistValues();
		}

		List<String> newValues = Dtils.listOf(picklistValues);
		newValues.add(0, BLANK);
		return newValues;
	}
	
	@Override
	protected void setValue(Object element, Object userInputValue) {
		Integer value = Integer.valueOf(TypeUtils.toString(userInputValue));
		String actualValue = null;
		
		// A negative index means no item is selected, so the combo's typed text is stored; index 0
		// is the blank entry and clears the value.
		if(value < 0) {
			actualValue = combo.getText();
		} else if(value == 0) {
			actualValue = null;
		} else {
			actualValue = comboEditor.getItems()[value];
		}
		
		super.setValue(element, actualValue);
	}

	private static CellEditor createEditor(TreeViewer viewer, DatatableCol<?> col) {
		return new ComboBoxCellEditor(viewer.getTree(), new String[] { BLANK });
	}

}
