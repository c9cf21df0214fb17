/*
 * Edit part for the top-level model object of the GEF test view. It lays its children out in a
 * seven-column grid with no spacing or margins, and it takes those children from the model's own
 * child list.
 */
package com.raldefen.renrotix.ztest;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class SimpleGEFContentsEditPart extends AbstractGraphicalEditPart {

	protected IFigure createFigure() {
		Figure f = new FreeformLayer();
		f.setBorder(new MarginBorder(1));

		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 7;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;

		f.setLayoutManager(gridLayout);

		return f;
	}

	@Override
	protected List getModelChildren() {
		// The GEF viewer passes each object in this list to the edit part factory, which builds
		// one child edit part for it.
		return ((SuperWidget) getModel()).getChildren();
	}

	@Override
	protected void createEditPolicies() {

	}

}
