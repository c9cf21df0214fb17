package com.raldefen.renrotix.internal.fileuploadmanifest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.ui.HeadlessParts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dialog writes upload-files.csv listing a folder's files, with the columns of the
 * chosen object.
 */
class GenerateFileUploadManifestFileDialogTest {

	@Test
	void documentsManifestHasTheDocumentFieldsAsColumns(@TempDir Path workspace, @TempDir Path folder) throws Exception {
		System.setProperty("renrotix.workspace", workspace.toString());
		Files.writeString(folder.resolve("report.pdf"), "%PDF");
		Display.getDefault();
		GenerateFileUploadManifestFileDialog dialog = new GenerateFileUploadManifestFileDialog(null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// the manifest then opens in an editor, which needs the workbench; its error is closed
		HeadlessParts.closeMessages(new ArrayList<>());
		HeadlessParts.find(dialog.getShell(), PathPicker.class).get(0).setPath(folder.toString());
		HeadlessParts.find(dialog.getShell(), Button.class).forEach(b -> b.setSelection("Documents".equals(b.getText())));
		HeadlessParts.press(dialog.getShell(), "OK");

		assertEquals("Id,Name,ContentType,Body,FolderId,IsPublic,IsInternalUseOnly",
				Files.readAllLines(folder.resolve("upload-files.csv")).get(0));
	}
}
