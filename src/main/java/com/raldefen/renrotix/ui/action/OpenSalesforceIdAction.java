/*
 * Action whose label embeds the given id, for example View Record 'abc'; running it passes the
 * same id to OpenRecordHandler.openSalesforceId.
 */
package com.raldefen.renrotix.ui.action;

import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.handler.OpenRecordHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenSalesforceIdAction extends Action {

	private final String salesforceId;
	
	public OpenSalesforceIdAction(String salesforceId) {
		super("View Record '" + salesforceId + "'");
		this.salesforceId = salesforceId;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		// The descriptor string names two icon paths separated by a semicolon.
		return UIResources.getImageDescriptor("icons2/copy.png;icons2/copy_dark.png");
	}

	@Override
	public void run() {
		new OpenRecordHandler().openSalesforceId(salesforceId);
	}
}
