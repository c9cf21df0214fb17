/*
 * Supplies the text for rows of a JFace viewer whose elements are either Loading placeholders or
 * FieldValue entries, joining a field part and a value part with a space.
 */
package com.raldefen.renrotix.ui.editor.ideditor;

import com.raldefen.renrotix.internal.connection.Loading;
import com.raldefen.renrotix.internal.connection.model.query.FieldValue;
import com.raldefen.renrotix.internal.connection.model.query.RecordGroup;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.jface.viewers.LabelProvider;

public class DataIdViewerLabelProvider extends LabelProvider {
	@Override
	public String getText(Object element) {
		return getFieldText(element) + " " + getValueText(element);
	}

	public String getValueText(Object element) {
		if (element instanceof Loading) {
			return "";
		} else {
			Object value = ((FieldValue) element).getValue();
			if (value == null) {
				// A null value shows the preference-configured null string, so nulls stay distinct
				// from blank values.
				return Preferences.getSoqlNullString();
			} else if (value instanceof RecordGroup) {
				// A nested group of records is summarized by its size, so a group holding 3
				// records shows as "3 Records".
				return ((RecordGroup) value).getRecords().size() + " Records";
			} else {
				return value.toString();
			}
		}
	}

	public String getFieldText(Object element) {
		if (element instanceof Loading) {
			return element.toString();
		} else {
			return ((FieldValue) element).getName();
		}
	}
}
