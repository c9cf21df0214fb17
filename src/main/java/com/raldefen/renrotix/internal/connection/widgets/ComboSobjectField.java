/*
 * Composite that lets the user pick one field of a SobjectDetails from a read-only combo, with a
 * filter box beside it. Each change to the filter text schedules a ComboSobjectFieldSearchJob over
 * the object's fields. Its matches flow into setSobjectFields, which applies the optional
 * sobjectFieldFilter, sorts by label and keeps the current selection. setSobject loads a new
 * object's fields and reselects initialField by name when that object has it. User picks and
 * setSobjectField update selectedField and call onSelect.
 */
package com.raldefen.renrotix.internal.connection.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ListContentProvider;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ComboSobjectField extends Composite {
	private Text text;
	private SobjectField selectedField;
	private ComboViewer comboViewer;
	private Consumer<SobjectField> onSelect;
	private boolean autoSelectOnSearch;
	/**
	 * Optional extra test applied to every field list, both when an object is loaded and on each
	 * search result.
	 */
	private Predicate<SobjectField> sobjectFieldFilter;
	private SobjectDetails sobject;
	/**
	 * Kept for every later setSobject call, so switching objects reselects a field with this name
	 * if the new object has one.
	 */
	private String initialField;
	
	public ComboSobjectField(Composite parent, SobjectDetails sobject, String initialField, Consumer<SobjectField> onSelect,
			Predicate<SobjectField> sobjectFieldFilter) {
		super(parent, SWT.NONE);
		this.sobject = sobject;
		this.initialField = initialField;
		this.onSelect = onSelect;
		this.sobjectFieldFilter = sobjectFieldFilter;
		
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		LabelProvider labelProvider = new LabelProvider() {
			@Override
		    public String getText(Object element) {
				if(element == null)
					return "";
				return ((SobjectField)element).getLabel() +  " (" + ((SobjectField)element).getName() + ")";
			}
		};
		
		text = new Text(this, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		text.addModifyListener((e) -> {
			// No search runs while no object is set; otherwise each keystroke schedules its own
			// job over all fields of the current object.
			if(this.sobject!=null) 
				Utils.scheduleJob(new ComboSobjectFieldSearchJob(this.sobject, text.getText(), (fields) -> setSobjectFields(fields)));
		});
		text.setMessage("filter");
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_text.widthHint = 75;
		text.setLayoutData(gd_text);
		
		comboViewer = new ComboViewer(this, SWT.READ_ONLY);
		comboViewer.setContentProvider(new ListContentProvider());
		comboViewer.setLabelProvider(labelProvider);

		Combo combo = comboViewer.getCombo();
		combo.addSelectionListener(new RfeSelectionAdapter() {
			public void rfeWidgetSelected(SelectionEvent e) {
				setSobjectField((SobjectField)comboViewer.getStructuredSelection().getFirstElement());
			}
		});
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Runs last because setSobject needs the combo viewer created above.
		setSobject(sobject);
	}

	@Override
	protected void checkSubclass() {
	}

	public void setSobjectFields(List<SobjectField> fields) {
		// Captures the viewer's current selection before the input changes, so it can be put back
		// afterwards; onSelect is not called on this path.
		selectedField = (SobjectField) ((StructuredSelection)comboViewer.getSelection()).getFirstElement();
		
		if(sobjectFieldFilter != null) 
			setNewInput(fields.stream().filter(sobjectFieldFilter).collect(Collectors.toList()));
		else 
			setNewInput(fields);
		
		// Reapplies the captured selection once the new input is in place.
		comboViewer.setSelection(selectedField == null ? new StructuredSelection() : new StructuredSelection(selectedField));
	}

	/**
	 * Sorts by label, ignoring case; a null list leaves the previous input in place.
	 */
	private void setNewInput(List<SobjectField> sobjects) {
		if(sobjects == null)
			return;
		comboViewer.setInput(sobjects.stream()
				.sorted((o1,o2) -> o1.getLabel().compareToIgnoreCase(o2.getLabel()))
				.collect(Collectors.toList()));
	}


	public void setSobjectField(SobjectField field) {
		// Always notifies onSelect, including with null when the selection is cleared.
		selectedField = field;
		if(onSelect != null)
			onSelect.accept(field);
		comboViewer.setSelection(field == null ? new StructuredSelection() : new StructuredSelection(field));
	}
	
	public SobjectField getSelection() {
		// Reads the viewer rather than selectedField.
		return (SobjectField)comboViewer.getStructuredSelection().getFirstElement();
	}

	public boolean isAutoSelectOnSearch() {
		return autoSelectOnSearch;
	}

	public ComboSobjectField setAutoSelectOnSearch(boolean autoSelectOnSearch) {
		this.autoSelectOnSearch = autoSelectOnSearch;
		return this;
	}

	@Override
	public void setBackground(Color color) {
		// Colours only the two child controls; super is not called, so the composite's own
		// background is unchanged.
		text.setBackground(color);
		comboViewer.getCombo().setBackground(color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enables or disables only the two child controls; super is not called, so the composite
		// itself keeps its enabled state.
		text.setEnabled(enabled);
		comboViewer.getCombo().setEnabled(enabled);
	}

	public void setSobject(SobjectDetails sobject) {
		this.sobject = sobject;
		// A null object only clears the field, so the combo keeps the previous object's fields.
		if(sobject != null) {
			// Loads all fields first so the initial field found below is part of the viewer input.
			setSobjectFields(sobject.getFields());
			// A blank initialField means no automatic pick; otherwise the field is looked up on
			// the new object, giving null if the object lacks it.
			selectedField = Dtils.isBlank(this.initialField) ? null : sobject.getField(initialField);
			// The selection and onSelect change only when the initial field exists on this object.
			if(selectedField != null) {
				comboViewer.setSelection(new StructuredSelection(selectedField));
				onSelect.accept(selectedField);
			}
		}
	}
}
