package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo box of all Metadata types with given default selection
 * 
 *
 */
public class ComboMetadataTypes extends Combo {
	/**
	 * Preselected type; null falls back to CustomField.
	 */
	private MetadataType type;

	public ComboMetadataTypes(Composite parent, MetadataType type) {
		super(parent, SWT.BORDER | SWT.READ_ONLY);
		this.type = type;
		initTypes();
	}

	private void initTypes() {
		// Add to drop down in sorted order
		List<String> types = Arrays.asList(MetadataType.values()).stream()
				.filter(type -> !type.isDeprecated())
				.map(v -> v.name())
				.sorted().collect(Collectors.toList());
		setItems(Utils.toArray(types));

		// Select current type
		setText(type == null ? "CustomField" : type.name());
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public MetadataType getType() {
		// valueOf throws IllegalArgumentException when the text is not a MetadataType constant
		// name.
		return MetadataType.valueOf(getText());
	}

	public void setType(MetadataType type) {
		// A null type throws NullPointerException here.
		setText(type.name());
	}
}
