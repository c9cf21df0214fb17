package com.raldefen.renrotix.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Values stored by a preference page are what the program then reads through Preferences.
 */
class PreferencesTest {

	@TempDir
	static Path workspace;

	private Shell shell;

	@BeforeAll
	static void useTempWorkspace() {
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@AfterEach
	void close() {
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	void queryEditorPageStoresWhatPreferencesReadBack() {
		shell = new Shell(Display.getDefault());
		QueryEditorPreferencePage page = new QueryEditorPreferencePage();
		page.init(null);
		page.createControl(shell);

		field(shell, "Null value alias String").setText("(none)");
		field(shell, "Write Batch Size").setText("500");
		field(shell, "Write Threads").setText("4");
		assertTrue(page.performOk());

		assertEquals("(none)", Preferences.getSoqlNullString());
		// each field has its own key; the batch size is capped at 200
		assertEquals(4, Preferences.getQueryResultsWriteThreads());
		assertEquals(200, Preferences.getQueryResultsWriteBatchSize());
	}

	/** The text box laid out right after the label of a field editor. */
	private static Text field(Control control, String label) {
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof Label && label.equals(((Label) children[i]).getText())) {
					return (Text) children[i + 1];
				}
				Text text = field(children[i], label);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
