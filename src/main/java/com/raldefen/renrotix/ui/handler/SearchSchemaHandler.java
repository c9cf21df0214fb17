/*
 * Command handler that checks the field-search license limit first, then opens the search-fields
 * editor on a newly created SearchFieldsEditorInput.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.searchfields.SearchFieldsEditorInput;

public class SearchSchemaHandler extends RfeHandler {
	@Override
	public void execute(RfeExecutionEvent event) {
		
		LicenseLimits.instance.ensureCanSearchFields();
		
		// open the editor only
		Utils.openEditor("com.raldefen.ui.editor.searchfields.SearchFieldsEditor", new SearchFieldsEditorInput());
	}
}
