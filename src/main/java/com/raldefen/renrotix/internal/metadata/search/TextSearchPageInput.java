package com.raldefen.renrotix.internal.metadata.search;

import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.search.ui.text.TextSearchQueryProvider.TextSearchInput;

/**
 * The search options handed to the preferred text search query provider. Eclipse keeps its own
 * implementation private to the search page, so this is the project's copy.
 */
public class TextSearchPageInput extends TextSearchInput {

	private final String searchText;
	private final boolean caseSensitive;
	private final boolean regEx;
	private final boolean wholeWord;
	private final boolean searchInBinaries;
	private final FileTextSearchScope scope;

	public TextSearchPageInput(String searchText, boolean caseSensitive, boolean regEx, boolean wholeWord,
			boolean searchInBinaries, FileTextSearchScope scope) {
		this.searchText = searchText;
		this.caseSensitive = caseSensitive;
		this.regEx = regEx;
		this.wholeWord = wholeWord;
		this.searchInBinaries = searchInBinaries;
		this.scope = scope;
	}

	@Override
	public String getSearchText() {
		return searchText;
	}

	@Override
	public boolean isCaseSensitiveSearch() {
		return caseSensitive;
	}

	@Override
	public boolean isRegExSearch() {
		return regEx;
	}

	@Override
	public boolean isWholeWordSearch() {
		return wholeWord;
	}

	@Override
	public boolean searchInBinaries() {
		return searchInBinaries;
	}

	@Override
	public FileTextSearchScope getScope() {
		return scope;
	}
}
