/*
 * Serves the picker's items as a flat list. getElements turns a Collection input into an array,
 * and every element reports no parent and no children. Labels fall back to String.valueOf, which
 * prints "null" for a null item, and images fall back to none.
 */
package com.raldefen.renrotix.internal.common;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Content and labels for the item picker's flat checkbox tree. Text and images come from the
 * options' label provider when one is set.
 */
public class ItemPickerDataProvider<T> extends LabelProvider implements ITreeContentProvider {

	private final ItemPickerOptions<T> options;

	public ItemPickerDataProvider(ItemPickerOptions<T> options) {
		this.options = options;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// A non-Collection input, including null, gives no rows rather than an error.
		return inputElement instanceof Collection ? ((Collection<?>) inputElement).toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}

	@Override
	public String getText(Object element) {
		return options.getLabelProvider() != null ? options.getLabelProvider().getText(element)
				: String.valueOf(element);
	}

	@Override
	public Image getImage(Object element) {
		return options.getLabelProvider() != null ? options.getLabelProvider().getImage(element) : null;
	}
}
