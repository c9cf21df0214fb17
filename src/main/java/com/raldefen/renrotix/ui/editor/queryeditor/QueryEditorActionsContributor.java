/*
 * Action bar contributor for the query editor that passes menu contribution to the base class
 * without adding entries.
 */
package com.raldefen.renrotix.ui.editor.queryeditor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.part.EditorActionBarContributor;

@SuppressWarnings("restriction")
public class QueryEditorActionsContributor extends EditorActionBarContributor {

	@Override
	public void contributeToMenu(IMenuManager manager) {
		super.contributeToMenu(manager);
	}
}
