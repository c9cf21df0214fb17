/*
 * Hosts a RestExplorerWidget inside an Eclipse editor. The workbench calls init before
 * createPartControl, so init settles a RestExplorerInput first, and createPartControl then hands
 * that input's connection and parsed request to the widget. Saving is switched off: both save
 * methods do nothing and the dirty and save-as checks return false.
 */
package com.raldefen.renrotix.ui.editor.restexp;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.restexp.RestExplorerWidget;
import com.raldefen.renrotix.internal.restexp.model.RestRequest;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.part.NullEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class RestExplorer extends EditorPart {
	public static final String ID = "com.raldefen.renrotix.ui.editor.restexp.RestExplorer";

	private RestExplorerInput input;
	private RestExplorerWidget restExp;

	// REST explorer doesn't support saving. The temporary file only backs the editor input.
	private File tempFile = Dtils.createTempFile("renrotix-resteditor-", ".json");

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(Utils.newGridLayout(1, 0, 0));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		restExp = new RestExplorerWidget(parent, null);
		restExp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// getRestRequest parses the stored JSON on each call and yields null when parsing throws,
		// so the widget may receive a null request.
		restExp.setInput(input.getConnection(), input.getRestRequest());
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// A RestExplorerInput is kept as is. Null or file-based inputs get a new input on the
		// current connection with empty request JSON. Any other type aborts opening with a
		// SystemException.
		if (input instanceof RestExplorerInput)
			this.input = (RestExplorerInput) input;
		else if (input instanceof NullEditorInput || input instanceof FileStoreEditorInput
				|| input instanceof FileEditorInput) {
			// File based inputs are replaced with a fresh RestExplorerInput for the current connection.
			this.input = new RestExplorerInput(ConnectionService.INSTANCE.getCurrentConnection(), "");
		} else
			throw new SystemException("Unrecognized input format " + input.getClass().getName());

		setSite(site);
		// The site's input becomes a file store input over the temp file, while the field keeps
		// the RestExplorerInput that createPartControl reads.
		setInput(new FileStoreEditorInput(new LocalFile(tempFile)));
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * restExp is assigned only in createPartControl, so this must run after the controls exist;
	 * with execute true the request is sent right after it is loaded.
	 */
	public void setRestRequest(Connection conn, RestRequest restRequest, boolean execute) {
		restExp.setInput(conn, restRequest);
		if (execute)
			restExp.execute();
	}
}
