/*
 * Shows a modal chooser of large buttons for adding a connection: OAuth or credentials for
 * production, sandbox and developer orgs, plus a source-folder connection. The constructor flag
 * only switches the heading between a welcome pair of labels and a single question. Each button
 * closes the dialog, then runs its action, which is either a command id passed to
 * Utils.executeCommand or ActionsManager's source-folder flow. No OK or Cancel bar is built.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class AddInitialConnectionDialog extends Dialog {

	/**
	 * Set once in the constructor and read in createDialogArea to pick the heading.
	 */
	private boolean showWelcomeMessage;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public AddInitialConnectionDialog(Shell parentShell, boolean showWelcomeMessage) {
		super(parentShell);

		this.showWelcomeMessage = showWelcomeMessage;
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// Ignores the requested style and uses a closable, titled, bordered, resizable,
		// application-modal shell in the default orientation.
		super.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL
				| getDefaultOrientation());
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		container.setLayout(new GridLayout(1, false));

		if (showWelcomeMessage) {
			Label lblWelcomeToRenrotix = new Label(container, SWT.NONE);
			lblWelcomeToRenrotix.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 20, SWT.NORMAL));
			lblWelcomeToRenrotix.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			lblWelcomeToRenrotix.setText("Welcome to Renrotix");

			Label lblAddASalesforce = new Label(container, SWT.NONE);
			lblAddASalesforce
					.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			lblAddASalesforce.setText("Add a Salesforce Connection to get started");
		} else {
			Label lblWhatKindOf = new Label(container, SWT.NONE);
			lblWhatKindOf.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 20, SWT.NORMAL));
			lblWhatKindOf.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			lblWhatKindOf.setText("What kind of connection would you like to add?");
		}

		createBigButton(container, "Production OAuth", () -> {
			Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickProdOAuthConnection");
		});
		createBigButton(container, "Production Credentials", () -> {
			Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickProdCredConnection");
		});
		// Empty labels take a grid cell each, leaving a gap between the production, sandbox,
		// devorg and source groups in the single-column layout.
		new Label(container, SWT.NONE);
		createBigButton(container, "Sandbox OAuth", () -> {
			Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickSandboxOAuthConnection");
		});
		createBigButton(container, "Sandbox Credentials", () -> {
			Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickSandboxCredConnection");
		});
		new Label(container, SWT.NONE);
		createBigButton(container, "Devorg OAuth", () -> {
			Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickDevorgOAuthConnection");
		});
		createBigButton(container, "Devorg Credentials", () -> {
			Utils.executeCommand("com.raldefen.renrotix.ui.command.NewQuickDevorgCredConnection");
		});

		new Label(container, SWT.NONE);
		createBigButton(container, "Source Connection", () -> {
			ActionsManager.instance.newSourceFolderConnection();
		});

		return container;
	}

	private void createBigButton(Composite parent, String label, Runnable action) {
		// Captured because inside the anonymous adapter below, this refers to the adapter rather
		// than the dialog.
		Dialog superDialog = this;
		Button bigButton = new Button(parent, SWT.NONE);
		bigButton.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 11, SWT.BOLD));
		// Filling and grabbing in both directions makes the buttons share the dialog's extra width
		// and height.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		bigButton.setLayoutData(gd);
		bigButton.setText(label);
		bigButton.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				// Closing first removes the application-modal dialog before the action opens any
				// further UI. Close also disposes the button, so the action must not touch it.
				superDialog.close();
				action.run();
			}
		});
	}

	/**
	 * No button bar is shown; the big buttons close the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		return null;
	}

	/**
	 * Left empty so that no default OK or Cancel buttons are added.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Sets the starting size in pixels; the shell can be resized afterwards.
		return new Point(500, 400);
	}
}
