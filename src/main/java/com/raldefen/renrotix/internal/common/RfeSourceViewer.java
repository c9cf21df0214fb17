/*
 * A SourceViewer with a 100-step undo history and key handling for select all, undo and redo.
 */
package com.raldefen.renrotix.internal.common;

import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Source viewer with undo history and the usual editing keys (select all, undo, redo), which a
 * viewer outside an editor does not get from the workbench.
 */
public class RfeSourceViewer extends SourceViewer {

	public RfeSourceViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showAnnotationsOverview, int styles) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);

		TextViewerUndoManager undoManager = new TextViewerUndoManager(100);
		setUndoManager(undoManager);
		// The manager is connected after it is set, so it records edits made in this viewer.
		undoManager.connect(this);

		getTextWidget().addKeyListener(KeyListener.keyPressedAdapter(e -> {
			// MOD1 is Ctrl, or Command on macOS. Keys pressed without it pass through untouched.
			if ((e.stateMask & SWT.MOD1) == 0) {
				return;
			}
			boolean shift = (e.stateMask & SWT.SHIFT) != 0;
			if (e.keyCode == 'a') {
				doOperation(ITextOperationTarget.SELECT_ALL);
			} else if (e.keyCode == 'z') {
				// Shift turns the undo key into redo, so both Ctrl+Shift+Z and Ctrl+Y redo.
				doOperation(shift ? ITextOperationTarget.REDO : ITextOperationTarget.UNDO);
			} else if (e.keyCode == 'y') {
				doOperation(ITextOperationTarget.REDO);
			}
		}));
	}
}
