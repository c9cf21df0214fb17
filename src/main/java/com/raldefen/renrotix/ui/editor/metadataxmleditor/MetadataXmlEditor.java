/*
 * Wraps the XML multi-page editor for files under a connection's metadata folder in the workspace,
 * adding a connection-colored frame and a toolbar that can re-read the file and show when it was
 * last retrieved. init resolves the connection and metadata-relative file name from the editor
 * input, and createPageContainer, run later when the controls are built, depends on those fields
 * to decide whether the toolbar exists. Refreshing runs as a connection job and reports back to
 * the toolbar status.
 */
package com.raldefen.renrotix.ui.editor.metadataxmleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.metadata.model.MetadataFileInfo;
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
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

public class MetadataXmlEditor extends XMLMultiPageEditorPart {
	private RfeToolBar tb;

	private Composite comp;
	private Connection conn;
	private String fileName;
	private String metadataFileName;
	private ZonedDateTime refreshedAt;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		fileName = Utils.getWorkspaceRelativeFileName(input);
		if (fileName != null) {
			// the first path segment of the workspace relative file name is the connection name
			conn = ConnectionService.INSTANCE.getConnectionByName(StringUtils.substringBefore(fileName, "/"));
			if (conn != null) {

				// Relativizes the absolute file path against the connection's metadata directory,
				// giving the name the metadata workspace handler uses to look up and re-read this
				// file.
				metadataFileName = Dtils.relativize(conn.getMetadataWorkspaceHandler().getMetadataDir(),
						(new File(Utils.getWorkspacePath(), fileName)).getAbsolutePath());

				setPartName(getPartName() + " - " + conn.getName());
			}
		}
	}

	/**
	 * Supplies the composite that hosts the editor pages: the toolbar sits on top, and the
	 * returned fill-layout composite below it receives the XML pages.
	 */
	protected Composite createPageContainer(Composite parent) {
		parent.setLayout(Utils.newGridLayout(1, 0, 0));
		// Without a resolved connection a plain margin composite is used and createToolbar adds
		// nothing.
		comp = conn != null ? new ConnectionColorComposite(parent, conn) : new RfeMarginComposite(parent);
		createToolbar(comp);

		Composite compDetails = new Composite(comp, SWT.NONE);
		compDetails.setLayoutData(Utils.newGridDataFilling());
		compDetails.setLayout(new FillLayout());

		return compDetails;
	}

	private void createToolbar(Composite parent) {
		if (conn == null) {
			return;
		}
		this.tb = new RfeToolBar(parent);
		tb.buttonRefresh(this::refreshFile);
		tb.addMenuActions(mgr -> {
			ExplorerBase base = ExplorerService.instance.getMetadataBase(fileName);
			if (base != null) {
				MenuProvider.addMetadataFileMenuItems(mgr, base, Dtils.listOf(base), false);
			}
		});
		tb.separator();
		tb.addStatus();

		// The initial status comes from the stored retrieval time of this file; with no recorded
		// info the status stays empty.
		MetadataFileInfo info = conn.getMetadataWorkspaceHandler().getMetadataFileInfo(metadataFileName);
		if (info != null) {
			refreshedAt = info.getRetrievedAt();
			updateStatus();
		}
	}

	private void refreshFile() {
		conn.runInJob("Refreshing " + metadataFileName, monitor -> {
			conn.getMetadataWorkspaceHandler().readMetadataFiles(Dtils.listOf(metadataFileName), true, monitor);
			// The timestamp is set only after the re-read returns, and updateStatus touches the
			// toolbar, so it is run through Utils.syncExec.
			refreshedAt = ZonedDateTime.now();
			Utils.syncExec(this::updateStatus);
		});
	}

	private void updateStatus() {
		if (refreshedAt != null) {
			tb.setStatus("Refreshed on " + Utils.formatDateTimeForMetadataFile(refreshedAt));
		}
	}
}
