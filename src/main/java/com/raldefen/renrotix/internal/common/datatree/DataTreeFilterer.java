/*
 * Text filter for DataTree that matches an element's label text against the filter pattern,
 * ignoring case. An optional search-expand function from the options decides, element by element,
 * whether the parent class's visibility logic applies or only the element's own text is tested.
 * Leaf matching always uses the same label text.
 */
package com.raldefen.renrotix.internal.common.datatree;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.RfeFilteredTreeFilter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.Viewer;

public class DataTreeFilterer<T> extends RfeFilteredTreeFilter {

	private DataTreeOptions<T> options;
	private String patternString;

	public DataTreeFilterer(DataTreeOptions<T> options) {
		this.options = options;
	}

	@Override
	public void setPattern(String patternString) {
		// Keeps its own lowercased copy for matching, with a blank pattern becoming "", while the
		// parent class receives the original string.
		this.patternString = Dtils.isBlank(patternString) ? "" : patternString.toLowerCase();
		super.setPattern(patternString);
	}
	
	@Override
	public boolean isElementVisible(Viewer viewer, Object element) {
		if (options.getSearchExpandCalculator() != null) {
			boolean searchInside = options.getSearchExpandCalculator().apply((T) element);
			// When the function says not to search inside, the element is shown only if its own
			// text matches, without consulting the parent class's logic.
			if (!searchInside) {
				return isTextMatches(element);
			}
		}
		return super.isElementVisible(viewer, element);
	}

	private String getText(Object element) {
		// Label text is taken from the label provider, then the UI label function, then the
		// element's UILabelProvider, then toString, which mirrors the order DataTree uses for its
		// labels.
		if (options.getLabelProvider() != null) {
			return options.getLabelProvider().getText(element);
		} else if (options.getUiLabelProvider() != null) {
			return options.getUiLabelProvider().apply((T) element);
		} else if (element instanceof UILabelProvider) {
			return ((UILabelProvider) element).getUILabel();
		}
		return element == null ? "" : element.toString();
	}

	private boolean isTextMatches(Object element) {
		String textToSearchFor = getText(element);
		boolean result = false;
		if (textToSearchFor != null) {
			// StringUtils.containsIgnoreCase returns true for an empty search string, so a blank
			// filter matches every element; a null label never matches.
			result = StringUtils.containsIgnoreCase(textToSearchFor, this.patternString);
		}
		return result;
	}
	
	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		return isTextMatches(element);
	}
}
