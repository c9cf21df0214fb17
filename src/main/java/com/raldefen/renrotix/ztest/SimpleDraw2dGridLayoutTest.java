package com.raldefen.renrotix.ztest;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

//A simple Draw2D GridLayout test

public class SimpleDraw2dGridLayoutTest {

	public static void main(String[] args) {
		Display d = new Display();
		Shell shell = new Shell(d);
		shell.setSize(300, 300);
		shell.setText("Simple Draw2d GridLayout Test");
		shell.setBackground(new Color(null, 255, 255, 255));

		// Create a lightweight system and attach it to the shell
		LightweightSystem lws = new LightweightSystem(shell);

		// Create a figure (our container) off of which we'll attach our shapes and
		// assign our GridLayout to this container figure
		Figure container = new Figure();
		GridLayout gridLayout = new GridLayout();

		// We'll have 3 columns in our grid
		gridLayout.numColumns = 3;
		container.setLayoutManager(gridLayout);

		// Ten children in three columns fill four rows, with one rectangle in the last row. Keep i
		// at or below 10: at i = 11, i * 25 = 275, which is outside the 0-255 range a Color
		// accepts.
		for (int i = 0; i < 10; i++) {
			// Create a rectangle figure
			Shape rect = new RectangleFigure();

			// Set rectangle background color
			Color backGroundColor = new Color(null, i * 25, i * 10, i * 20);

			rect.setBackgroundColor(backGroundColor);

			// Set rectangle size (50 x 50)
			// (First 2 ints represent shape *offsets* from container's x and y)
			rect.setBounds(new Rectangle(50, 50, 50, 50));

			// Add the rectangle to our container figure (the grid layout will reference
			// the children in the order we add them)
			container.add(rect);

		}

		// Add the container figure to the lightweight system
		lws.setContents(container);

		shell.open();
		// The outer loop checks disposal again after each batch of dispatched events, so the
		// program ends once the shell is closed.
		while (!shell.isDisposed()) {
			while (!d.readAndDispatch())
				d.sleep();
		}
	}
}
