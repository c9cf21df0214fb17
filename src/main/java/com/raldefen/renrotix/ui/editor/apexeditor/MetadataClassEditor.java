/*
 * A text editor for workspace files under a connection's metadata folder. It wraps the editor area
 * in a connection-coloured composite and, when a connection is found, adds a toolbar with refresh,
 * file menu actions and a retrieval-time status. init must run before createPartControl, because
 * it resolves the connection and the metadata-relative path that the toolbar relies on. A refresh
 * re-reads the file in a background job and then updates the status on the UI thread.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.metadata.model.MetadataFileInfo;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.ExplorerService;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;

import java.io.File;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;

@SuppressWarnings("restriction")
public class MetadataClassEditor extends ExtensionBasedTextEditor {
	public static final String ID = "com.raldefen.ui.editor.apexeditor.MetadataClassEditor";

	public MetadataClassEditor() {
		LoggerService.INSTANCE.trackPage(MetadataClassEditor.class);
	}

	private Composite comp;
	private Connection conn;

	private String fileName;
	private String metadataFileName;
	/**
	 * Stays null until stored file info or a refresh supplies a time; while it is null,
	 * updateStatus leaves the status untouched.
	 */
	private ZonedDateTime refreshedAt;

	public void createPartControl1(Composite parent) {
		parent.setLayout(Utils.newGridLayout(1, 0, 0));

		comp = conn != null ? new ConnectionColorComposite(parent, conn) : new RfeMarginComposite(parent);

		createToolbar(comp);

		Composite compDetails = new Composite(comp, SWT.NONE);
		compDetails.setLayoutData(Utils.newGridDataFilling());
		compDetails.setLayout(new FillLayout());

	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);

		fileName = Utils.getWorkspaceRelativeFileName(input);

		if (fileName != null) {
			// The first path segment names the connection, e.g. "MyOrg/classes/A.cls" looks up
			// "MyOrg".
			conn = ConnectionService.INSTANCE.getConnectionByName(StringUtils.substringBefore(fileName, "/"));

			if (conn != null) {
				// This path is set only when a connection is found, and is used as the key for
				// file info and refresh.
				metadataFileName = Dtils.relativize(conn.getMetadataWorkspaceHandler().getMetadataDir(),
								new File(Utils.getWorkspacePath(), fileName).getAbsolutePath());
				setPartName(getPartName() + " - " + conn.getName());
			}
		}
	}

	private RfeToolBar tb;

	private void createToolbar(Composite parent) {
		// Without a connection no toolbar is built and tb stays null.
		if (conn == null) {
			return;
		};
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(() -> refreshFile());

		tb.addMenuActions(mgr -> {
			// The explorer entry is resolved from the workspace file name; menu items are added
			// only when one exists.
			ExplorerBase base = ExplorerService.instance.getMetadataBase(fileName);		
			if (base != null) {
				MenuProvider.addMetadataFileMenuItems(mgr, base, Dtils.listOf(base), false);
			}
		});

		tb.separator();
		tb.addStatus();
		
		// Seeds the status from the stored retrieval time, so it shows before any refresh.
		MetadataFileInfo info = conn.getMetadataWorkspaceHandler().getMetadataFileInfo(metadataFileName);		
		if (info != null) {
			refreshedAt = info.getRetrievedAt();
			updateStatus();
		}

	}
	
	private void updateStatus() {
		if (refreshedAt != null) {
			tb.setStatus("Refreshed on " + Utils.formatDateTimeForMetadataFile(refreshedAt));
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(Utils.newGridLayout(1, 0, 0));

		comp = conn != null ? new ConnectionColorComposite(parent, conn) : new RfeMarginComposite(parent);

		// The toolbar is created before the details composite, so it sits above the editor.
		createToolbar(comp);
		Composite compDetails = new Composite(comp, SWT.NONE);

		compDetails.setLayoutData(Utils.newGridDataFilling());
		compDetails.setLayout(new FillLayout());
		// The inherited text editor is built inside the filling composite and takes the remaining
		// space.
		super.createPartControl(compDetails);
	}

	private void refreshFile() {
		// The file is read in a connection job with progress monitor m; the timestamp is taken
		// after the read.
		conn.runInJob("Refreshing " + metadataFileName, m -> {
			conn.getMetadataWorkspaceHandler().readMetadataFiles(Dtils.listOf(metadataFileName), true, m);
			
			refreshedAt = ZonedDateTime.now();
			// SWT widgets must be touched on the UI thread, so the status update is passed to
			// syncExec.
			Utils.syncExec(() -> updateStatus());
		});
	}

}
