/*
 * An ItemPickerText for Proset items. Its picker options start with empty available and selected
 * lists, and each item is labelled by its getUILabel with an image from ImageProvider. The text
 * shown in the field summarises the current selection.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ProsetPickerText extends ItemPickerText<Proset> {

	private List<Proset> availableItems = new ArrayList<>();

	public ProsetPickerText(Composite parent) {
		super(parent, i -> getConnectionsText(i), createOptions(new ArrayList<Proset>()));
	}

	private static ItemPickerOptions<Proset> createOptions(List<Proset> selectedItems) {
		ItemPickerOptions<Proset> options = new ItemPickerOptions<>();
		// The label provider casts each element to Proset, so it is meant only for Proset items.
		options.setTitle("Select one or more Profile/Permsets")
			.setAvailableItems(new ArrayList<Proset>())
			.setLabelProvider(Utils.newLabelProvider(conn -> ((Proset)conn).getUILabel(), conn -> ImageProvider.getViewerImage(conn)))
			.setSelectedItems(selectedItems)
			;
		return options;
	}

	private static String getConnectionsText(List<Proset> items) {
		// No selection shows a prompt. Otherwise the field shows the count, then the items'
		// getLabel values joined by Dtils.toSpacedCsv in parentheses, for example "2
		// Profile/Permsets (...)".
		if (items.isEmpty()) {
			return "0 Selected. Please select Profile/Permsets";
		} else {
			return items.size() + " Profile/Permsets" + " (" + Dtils.toSpacedCsv(Dtils.mapValues(items, i -> i.getLabel())) + ")";
		}
	}
}
