/*
 * Maps model objects to edit parts for the test GEF viewer.
 */
package com.raldefen.renrotix.ztest;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class SimpleGEFEditPartFactory implements EditPartFactory {

	@Override
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart editPart = null;
		// SubWidget extends SuperWidget, so it has to be tested first or every SubWidget would get
		// a contents edit part. Other model types get null.
		if (model instanceof SubWidget) {
			editPart = new WidgetEditPart();
			editPart.setModel(model);
		} else if (model instanceof SuperWidget) {
			editPart = new SimpleGEFContentsEditPart();
			editPart.setModel(model);
		}
		return editPart;
	}

}
