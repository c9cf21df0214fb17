package com.raldefen.renrotix.internal.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.common.KeyValueCombo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The formula playground (opened through its editor input) evaluates the formula on the input
 * record as it is typed, and keeps its inputs for the next time it opens.
 */
class FormulaPlaygroundWidgetTest {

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
	void evaluatesTheFormulaOnTheInputRecordAndKeepsTheInputs() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		FormulaPlaygroundWidgetInput input = new FormulaPlaygroundWidgetInput();
		List<Control> controls = controls(input.createWidget(shell));
		Text field = (Text) controls.get(0), value = (Text) controls.get(2), outputType = (Text) controls.get(4);
		KeyValueCombo type = (KeyValueCombo) controls.get(1);
		StyledText formula = (StyledText) controls.get(3), output = (StyledText) controls.get(5);

		field.setText("Amount");
		type.setText("int");
		value.setText("41");
		// the record holds the raw text, $value the typed value
		formula.setText("$value * 2 + to_integer(Amount)");
		assertEquals("123", output.getText());
		assertEquals("int", outputType.getText());

		formula.setText("Missing + 1");
		assertTrue(output.getText().startsWith("BusinessException - Error evaluating formula [Missing + 1]. ")
				&& output.getText().contains("'Missing' cannot be found"), output.getText());
		assertEquals("", outputType.getText());

		// closing the editor saves the inputs; the next playground starts from them
		input.preDispose();
		List<Control> reopened = controls(new FormulaPlaygroundWidgetInput().createWidget(shell));
		assertEquals("Amount|int|41|Missing + 1", String.join("|", ((Text) reopened.get(0)).getText(),
				((KeyValueCombo) reopened.get(1)).getText(), ((Text) reopened.get(2)).getText(), ((StyledText) reopened.get(3)).getText()));
	}

	/** Field, type, value, formula, output type and output, in the order the widget lays them out. */
	private static List<Control> controls(Control widget) {
		List<Control> into = new ArrayList<>();
		collect(widget, into);
		return into;
	}

	private static void collect(Control control, List<Control> into) {
		if (control instanceof Text || control instanceof StyledText || control instanceof KeyValueCombo) {
			into.add(control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, into);
			}
		}
	}
}
