/*
 * Edit part that draws each model widget as a grey rectangle with a small centered name label.
 * When the widget's index is even, the rectangle turns pink. It owns its SWT font and background
 * color and disposes them when it is replaced or deactivated.
 */
package com.raldefen.renrotix.ztest;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class WidgetEditPart extends AbstractGraphicalEditPart {

	private Font widgetFont;

	private Label widgetLabel;

	@Override

	protected IFigure createFigure() {
		IFigure figure = new RectangleFigure();
		figure.setBackgroundColor(new Color(null, 200, 200, 200));
		return figure;
	}

	@Override
	public void activate() {
		super.activate();
	}

	@Override
	public void deactivate() {
		if (widgetFont != null)
			widgetFont.dispose();
		// Disposes whichever background color is current, whether it came from createFigure or
		// from the even-index branch.
		getFigure().getBackgroundColor().dispose();

		super.deactivate();
	}

	@Override
	protected void refreshVisuals() {
		Widget widget = (Widget) getModel();

		Rectangle bounds = new Rectangle(50, 50, 50, 50);
		getFigure().setBounds(bounds);

		// On each refresh the old label is removed and the old font is disposed before new ones
		// are made, so labels do not pile up and fonts are not leaked.
		if (widgetLabel != null)
			getFigure().remove(widgetLabel);
		if (widgetFont != null)
			widgetFont.dispose();
		Label label = new Label(widget.getName());
		widgetLabel = label;
		widgetFont = new Font(null, "Arial", 6, SWT.NORMAL);
		label.setFont(widgetFont);
		label.setTextAlignment(PositionConstants.CENTER);
		label.setBounds(bounds.crop(IFigure.NO_INSETS));
		getFigure().add(label);

		// For example, index 4 gives the pink color. The replaced grey color is disposed only
		// after the new one is set.
		if (widget.getIndex() % 2 == 0) {
			Color oldColor = getFigure().getBackgroundColor();
			getFigure().setBackgroundColor(new Color(null, 255, 100, 255));
			oldColor.dispose();
		}

	}

	@Override
	protected void createEditPolicies() {
	}
}
