/*
 * Opens the Json to Apex dialog without blocking and collects every control by walking the widget
 * tree. It finds the JSON box, the Apex output box and the editable root-name field by type and
 * order, then types into them and reads the generated Apex back. The first test also checks that
 * broken JSON sets an error message while leaving the earlier output unchanged. The second checks
 * that a root name typed after the JSON regenerates the output under that name.
 */
package com.raldefen.renrotix.internal.tools.json2apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Json to Apex dialog turns the JSON typed into its box into an Apex class and test class.
 */
class Json2ApexDialogTest {

	@TempDir
	static Path workspace;

	private Json2ApexDialog dialog;

	@BeforeAll
	static void useTempWorkspace() {
		// The dialog is given a temporary workspace through this system property, set once before
		// any test opens it.
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@AfterEach
	void close() {
		if (dialog != null) {
			dialog.close();
		}
	}

	@Test
	void typingJsonShowsGeneratedApexAndBadJsonShowsAnError() {
		Display.getDefault();
		dialog = new Json2ApexDialog(null);
		// Without this, open would run the event loop until the dialog closed, and the test would
		// never get past it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Control> controls = new ArrayList<>();
		collect(dialog.getShell(), controls);
		StyledText json = null, apex = null;
		Text rootName = null;
		// Relies on the pre-order of collect: the first StyledText is the JSON input, a later one
		// the Apex output, and the last editable Text the root class name.
		for (Control c : controls) {
			if (c instanceof StyledText) {
				if (json == null) json = (StyledText) c; else apex = (StyledText) c;
			} else if (c instanceof Text && (c.getStyle() & SWT.READ_ONLY) == 0) {
				rootName = (Text) c;
			}
		}

		// SWT's setText sends the Modify event at once, so the output can be read right away
		// without pumping the event loop.
		rootName.setText("Person");
		json.setText("{\"name\": \"Alex\", \"home address\": {\"city\": \"Oslo\"}, \"scores\": [1, 2.5]}");

		String out = apex.getText();
		assertNull(dialog.getErrorMessage());
		assertTrue(out.contains("public class Person {"), out);
		// a nested object gets its own class; the key with a space is renamed and parsed explicitly
		assertTrue(out.contains("public class Home_address {"), out);
		assertTrue(out.contains("public Home_address home_address; // in json: home address"), out);
		assertTrue(out.contains("public List<Double> scores;"), out);
		assertTrue(out.contains("System.JSONParser parser = System.JSON.createParser(json);"), out);
		assertTrue(out.contains("public class Person_Test {"), out);

		// Truncated JSON that cannot be parsed.
		json.setText("{\"name\": ");
		assertNotNull(dialog.getErrorMessage());
		// Compared with the earlier output: a failed parse must neither clear nor change it.
		assertEquals(out, apex.getText());
	}

	@Test
	void aRootClassNameEnteredAfterTheJsonRenamesTheGeneratedClass() {
		Display.getDefault();
		dialog = new Json2ApexDialog(null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Control> controls = new ArrayList<>();
		collect(dialog.getShell(), controls);
		List<StyledText> texts = controls.stream().filter(c -> c instanceof StyledText).map(c -> (StyledText) c).toList();
		// reduce((a, b) -> b) keeps the last editable Text, the same one the loop in the first
		// test ends on.
		Text rootName = (Text) controls.stream().filter(c -> c instanceof Text && (c.getStyle() & SWT.READ_ONLY) == 0).reduce((a, b) -> b).get();

		// The JSON is set before the name here, the reverse of the first test, so the name change
		// alone must trigger a regeneration.
		texts.get(0).setText("{\"name\": \"Alex\"}");
		rootName.setText("Person");

		assertTrue(texts.get(1).getText().contains("public class Person {"), texts.get(1).getText());
	}

	/**
	 * Depth-first pre-order: each control is added before its children, and children follow
	 * getChildren order.
	 */
	private static void collect(Control control, List<Control> into) {
		into.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, into);
			}
		}
	}
}
