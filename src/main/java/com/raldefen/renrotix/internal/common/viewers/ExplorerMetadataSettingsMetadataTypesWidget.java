/*
 * Lets the user pick several metadata types from a list and read the choice back later. The
 * constructor gathers the enum values that pass the filters in getAvailableTypes, sorts them,
 * pre-selects the caller's types and hands everything to a ListSelectionWidget through
 * ListSelectionOptions. getUiLabel is used both for the text shown on each row and as the sort
 * key, so the order on screen follows what the user reads. getSelectedTypes just asks the inner
 * widget for its current selection.
 */
package com.raldefen.renrotix.internal.common.viewers;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ExplorerMetadataSettingsMetadataTypesWidget extends RfeFillingComposite {

	/**
	 * Holds the list widget that owns the selection state; getSelectedTypes reads it.
	 */
	private ListSelectionWidget<MetadataType> widget;

	public ExplorerMetadataSettingsMetadataTypesWidget(Composite parent, boolean parentsOnly, List<MetadataType> selectedTypes) {
		super(parent);
		ListSelectionOptions<MetadataType> options = new ListSelectionOptions<MetadataType>();
		options.setAvailableItems(getAvailableTypes(parentsOnly));
		options.setSelectedItems(selectedTypes);
		options.setMulti(true);
		// Every row gets the same icon, whatever the type.
		options.setImageProvider(item->UIResources.getImage("icons2/Module.png"));
		options.setLabelProvider(item -> getUiLabel(item));
		widget = new ListSelectionWidget<MetadataType>(this, options);
	}

	private String getUiLabel(MetadataType item) {
		// Shows the type's label followed by its enum constant name in parentheses, so two types
		// with the same label can still be told apart.
		return item.getInfo().getLabel() + " (" + item.name() + ")";
	}
	
	// Filter out types without a folder, deprecated types,
	// child types (when parentsOnly) and settings based types other than settings
	private List<MetadataType> getAvailableTypes(boolean parentsOnly) {
		// The three filters run in sequence, and a type must pass all of them; with parentsOnly
		// false the middle filter keeps everything.
		return Dtils.listOf(MetadataType.values()).stream()
				.filter(item-> Dtils.isNotBlank(item.getFolder()) && !item.isDeprecated())
				.filter(item-> parentsOnly? item.isParent():true)
				.filter(item-> (!item.isSettingsBased()) || item.isSettings())
				.sorted(TypeUtils.compare(item->getUiLabel(item)))
				.collect(Collectors.toList());
	}
	
	public List<MetadataType> getSelectedTypes() {
		return widget.getSelectedItems();
	}
		
}
