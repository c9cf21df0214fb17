/*
 * A single toolbar button plus a read-only status line that drive a task through an
 * ExecuteCancelStatusWidgetListener. The button runs execute while the widget is idle. Once the
 * listener reports a start, the widget switches to cancel mode, and after the user confirms, the
 * button runs cancel. The owner must call executionCompleted when the task ends; this restores the
 * Execute icon and clears both flags, so the next click executes again.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class ExecuteCancelStatusWidget extends Composite {
	private Text txtStatus;
	private ToolItem btnStatus;
	private ToolBar toolBar;
	private ExecuteCancelStatusWidgetListener listener = null;
	/**
	 * Atomic flags, so a background task polling isCancelRequested sees the latest value.
	 */
	private AtomicBoolean cancelMode = new AtomicBoolean(false);
	private AtomicBoolean cancelRequested = new AtomicBoolean(false);
	private ControlDecoration controlDecoration;

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public ExecuteCancelStatusWidget(Composite parent, ExecuteCancelStatusWidgetListener listener) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		toolBar = new ToolBar(this, SWT.RIGHT | SWT.FLAT);
		btnStatus = new ToolItem(toolBar, SWT.NONE);
		btnStatus.setText("Execute");
		btnStatus.setImage(UIResources.getImage("icons2/Execute.png;icons2/Execute_dark.png"));
		btnStatus.addSelectionListener(new RfeSelectionAdapter() {
			public void rfeWidgetSelected(SelectionEvent e) {
				// In cancel mode a click asks for confirmation first; otherwise it starts
				// execution.
				if (cancelMode.get()) {
					if (Utils.openQuestion("Cancel Operation?", "Are you sure you want to cancel the execution?")) {
						cancel();
					}
				} else
					execute();
			}
		});

		txtStatus = new Text(this, SWT.READ_ONLY);
		txtStatus.setBackground(UIResources.getColorWidgetBg());

		txtStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// decoration shown on the status text
		controlDecoration = new ControlDecoration(txtStatus, SWT.TOP | SWT.LEFT);
		controlDecoration.setDescriptionText("Some description");

		// A missing listener is replaced by the base class, whose methods simply return true.
		if (listener == null) {
			listener = new ExecuteCancelStatusWidgetListener();
		}
		this.listener = listener;
	}

	public void cancel() {
		// Ignored unless a task is running and no cancel has been requested yet, so repeated
		// clicks reach the listener at most once per run.
		if (!cancelMode.get())
			return;
		
		if (cancelRequested.get())
			return;

		setStatus("Cancelling...");
		boolean response = listener.cancel();
		if (response) {
			btnStatus.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/ch_cancel_disabled.gif"));
			cancelRequested.set(true);
		} else {
			// The listener refused or finished at once, so the Cancelling... text is cleared.
			setStatus("");
		}
	}

	public void execute() {
		if (cancelMode.get())
			return;
		btnStatus.setEnabled(true);
		setStatus("Executing...");
		boolean response = listener.execute();
		// Only a true result enters cancel mode; on false the button stays an Execute button.
		if (response) {
			btnStatus.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/launch_stop.gif"));
			cancelMode.set(true);
		}

	}

	public void setStatus(String message) {
		// A null foreground restores the default colour after an earlier setError.
		txtStatus.setForeground(null);
		txtStatus.setText(message);
	}

	public void setError(String message) {
		txtStatus.setForeground(UIResources.getColorErrorFg());
		txtStatus.setText(message);
		// Display.getCurrent() is null off the UI thread, so setError must run on it.
		Display.getCurrent().beep();
	}

	public void executionCompleted() {
		btnStatus.setEnabled(true);
		btnStatus.setImage(UIResources.getImage("icons2/Execute.png;icons2/Execute_dark.png"));
		cancelMode.set(false);
		cancelRequested.set(false);
	}

	public boolean isCancelRequested() {
		return cancelRequested.get();
	}
}
