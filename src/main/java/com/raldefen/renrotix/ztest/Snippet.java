/*
 * Minimal Draw2d program: it shows a checkbox and an arrow button side by side in a flow layout
 * inside a shell.
 */
package com.raldefen.renrotix.ztest;

import org.eclipse.draw2d.ArrowButton;
import org.eclipse.draw2d.CheckBox;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Snippet {
	public static void main(String[] args) {
		Shell shell = new Shell();
		shell.open();
		shell.setText("A Draw2d application");
		LightweightSystem lws = new LightweightSystem(shell);

		IFigure panel = new Figure();
		panel.add(new CheckBox());
		panel.add(new ArrowButton());
		panel.setLayoutManager(new FlowLayout());
		lws.setContents(panel);

		// Standard SWT event loop that runs until the shell is closed, using the display that the
		// no-argument Shell constructor attached to.
		while (!shell.isDisposed())
			if (!Display.getCurrent().readAndDispatch())
				Display.getCurrent().sleep();
	}
}
