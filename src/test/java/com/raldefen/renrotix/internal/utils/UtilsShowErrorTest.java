/*
 * Schedules a timer and then calls showError, which blocks until its dialog closes. The timer runs
 * inside that dialog's event loop: it records the button labels and the shown text, presses the
 * action that keeps the dialog open and then the one that closes it, and records whether the
 * dialog was still open after each. The assertions after showError read what the timer collected.
 * The finally block closes the dialog if the actions did not, so the test cannot hang.
 */
package com.raldefen.renrotix.internal.utils;

import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.common.widgets.RfeMessageAction;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Utils.showError opens the message dialog with one button per action; an action whose runner
 * returns true closes it, one that returns false leaves it open.
 */
class UtilsShowErrorTest {

	@TempDir
	static Path workspace;

	@BeforeAll
	static void useTempWorkspace() {
		// The program's workspace is pointed at a temporary folder before the dialog is shown.
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@Test
	void errorDialogShowsTheActionsAndClosesOnAnActionThatSaysSo() {
		Display display = Display.getDefault();
		List<String> ran = new ArrayList<>();
		List<String> buttons = new ArrayList<>();
		AtomicReference<String> shownText = new AtomicReference<>();
		AtomicBoolean openAfterKeep = new AtomicBoolean(), closedByRetry = new AtomicBoolean();
		// Keep's runner returns false, so the dialog stays open. Retry's runner returns what
		// List.add returns, which is true, so it closes the dialog; its trailing true makes it the
		// default button mentioned below.
		List<RfeMessageAction> actions = List.of(new RfeMessageAction("Keep", a -> {
			ran.add(a.getLabel());
			return false;
		}),
				new RfeMessageAction("Retry", a -> ran.add(a.getLabel()), true));

		// The 500 ms delay lets showError open the dialog and enter its event loop before the
		// timer looks for it.
		display.timerExec(500, () -> {
			// Takes the first visible, undisposed shell, which must be the error dialog.
			Shell dialog = List.of(display.getShells()).stream().filter(s -> !s.isDisposed() && s.isVisible())
					.findFirst().get();
			try {
				find(dialog, Button.class).forEach(b -> buttons.add(b.getText()));
				shownText.set(find(dialog, StyledText.class).get(0).getText());
				press(dialog, "Keep");
				// Still open after Keep, since that runner returned false.
				openAfterKeep.set(!dialog.isDisposed());
				press(dialog, "Retry");
				closedByRetry.set(dialog.isDisposed());
			} finally {
				if (!dialog.isDisposed()) {
					dialog.close();
				}
			}
		});
		// No message is passed, so the dialog shows the exception's text instead.
		Utils.showError("Save failed", null, new IllegalStateException("disk full"), actions);

		// the platform may move the default button (Retry) to the end
		buttons.sort(null);
		assertEquals(List.of("Keep", "Retry", "Show Details"), buttons);
		// without a message the exception is the message
		assertEquals("java.lang.IllegalStateException: disk full", shownText.get());
		assertTrue(openAfterKeep.get());
		assertEquals(List.of("Keep", "Retry"), ran);
		assertTrue(closedByRetry.get());
	}
}
