/*
 * Command handler that asks for local files and opens each one in an editor chosen by its kind.
 * execute passes a running not-found count and one shared buffer of names through
 * openFileInEditor. That method either opens the file through openFile or appends its name to the
 * buffer. openFile sends debug logs, package.xml-style manifests and all other files to different
 * editors, and missing files are reported together in one error dialog.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.debuglogs.DebugLogService;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.renrotix.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.io.File;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

public class RenrotixOpenLocalFileHandler extends RfeHandler {
	/**
	 * Lets the user pick local files and opens each of them in an editor,
	 * reporting the files that could not be found.
	 */
	@Override
	public void execute(RfeExecutionEvent event) {
		IWorkbenchWindow window = Utils.getWorkbenchWindow();
		List<String> fileNames = Utils.openFilesDialog(null, null, null, PathMode.open);

		if (fileNames.isEmpty())
			return;
		
		int numberOfFilesNotFound = 0;
		StringBuffer notFound = new StringBuffer();
		for (String name : fileNames) {
			
			numberOfFilesNotFound = openFileInEditor(window, numberOfFilesNotFound, notFound, name, true);
		}
		if (numberOfFilesNotFound > 0) {
			// One missing file selects the singular message and two or more select the plural one;
			// both are bound to the newline-separated names.
			String msgFmt = numberOfFilesNotFound == 1
					? IDEWorkbenchMessages.OpenLocalFileAction_message_fileNotFound
					: IDEWorkbenchMessages.OpenLocalFileAction_message_filesNotFound;
			String msg = NLS.bind(msgFmt, notFound.toString());
			MessageDialog.open(MessageDialog.ERROR, window.getShell(),
					IDEWorkbenchMessages.OpenLocalFileAction_title, msg, SWT.SHEET);
		}
	}
	
	/**
	 * Single-file overload that starts from zero and a fresh buffer. It returns 0 when the path is
	 * an existing regular file and 1 otherwise, and the collected name is discarded.
	 */
	public int openFileInEditor(String name, boolean addToRecentFiles) {
		return openFileInEditor(Utils.getWorkbenchWindow(), 0, new StringBuffer(), name, addToRecentFiles);
	}

	// returns the number of files that were not found
	public int openFileInEditor(IWorkbenchWindow window, int numberOfFilesNotFound, StringBuffer notFound, String name,
			boolean addToRecentFiles) {
		// The license check and the recent-files entry both run before the existence test, so a
		// missing name is still added to recent files when addToRecentFiles is true.
		LicenseLimits.instance.ensureCanOpenFile(name);
		if (addToRecentFiles) {
			RecentFilesService.INSTANCE.addToRecentFiles(name);
		}

		IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(name));
		IFileInfo fetchInfo = fileStore.fetchInfo();
		if (!fetchInfo.isDirectory() && fetchInfo.exists()) {
			File file = new File(name);
			openFile(window, fileStore, file);
		} else {
			numberOfFilesNotFound++;

			// A separator goes before every name but the first: with two missing files the buffer
			// holds the first name, a newline, then the second.
			if (numberOfFilesNotFound > 1)
				notFound.append('\n');
			notFound.append(fileStore.getName());
		}
		return numberOfFilesNotFound;
	}

	protected void openFile(IWorkbenchWindow window, IFileStore fileStore, File file) {
		// Debug-log handling needs both the license flag and a debug-log match. Otherwise a log
		// file falls through to the manifest test and then to the default editor.
		if (LicenseLimits.instance.isDebugLogsEnabled() && isDebugLog(file)) {
			DebugLogService.instance.openDebugLog(new DebugLogEditorInput(file, new OpenDebugLogsOptions()));
		} else if (isPackageXml(file)) {
			if (LicenseService.INSTANCE.isPaid()) {
				Utils.openEditor("com.raldefen.renrotix.ui.editor.packagexmleditor.PackageXmlEditor",
						new FileStoreEditorInput(fileStore));
			} else {
				Utils.openEditor("com.raldefen.renrotix.ui.editor.metadataxmleditor.MetadataXmlEditor",
						new FileStoreEditorInput(fileStore));
			}
		} else {
			// The file is first passed to FileTypesService.remove. A PartInitException from the
			// default editor lookup goes to Utils.handleException, so the caller's loop continues.
			FileTypesService.instance.remove(file);
			IWorkbenchPage page = window.getActivePage();
			try {
				IDE.openEditorOnFileStore(page, fileStore);
			} catch (PartInitException e) {
				Utils.handleException(e);
			}
		}
	}

	protected boolean isPackageXml(File file) {
		if (FileTypesService.instance.isPackageXml(file))
			return true;
		// When FileTypesService does not classify the file, the name decides, and endsWith also
		// matches names such as mypackage.xml.
		if (file.getName().endsWith("package.xml") || file.getName().endsWith("destructiveChanges.xml"))
			return true;
		return false;
	}

	protected boolean isDebugLog(File file) {
		if (FileTypesService.instance.isDebugLog(file))
			return true;
		// String.matches needs the whole name to match, so apex-123.log matches but
		// apex-123.log.bak does not.
		if (file.getName().matches("apex-.*\\.log") || file.getName().matches("renrotix-apex-.*\\.log"))
			return true;
		return false;
	}
}
