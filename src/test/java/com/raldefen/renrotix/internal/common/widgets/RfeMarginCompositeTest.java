/*
 * Checks that a handler subscribed through a margin composite's `subs` hears nothing once the
 * composite's shell is disposed. The workspace property is set before the test, then the test
 * subscribes a counter, disposes the shell, publishes `Vars_Refreshed` and expects zero calls.
 */
package com.raldefen.renrotix.internal.common.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The composite's event subscriptions end with it.
 */
class RfeMarginCompositeTest {

	@TempDir
	static Path workspace;

	@BeforeAll
	static void useTempWorkspace() {
		// The property is set once for the class, before any widget is made, so the program's
		// workspace points at the folder JUnit creates and removes.
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@Test
	void closingTheShellEndsTheSubscriptions() {
		Shell shell = new Shell(Display.getDefault());
		AtomicInteger calls = new AtomicInteger();
		RfeMarginComposite comp = new RfeMarginComposite(shell);
		comp.subs.subscribe(Events.Vars_Refreshed, e -> calls.incrementAndGet());

		// Disposing the shell also disposes the composite it holds, and that must end the
		// subscription; the publish that follows therefore leaves the counter at 0.
		shell.dispose();
		EventService.instance.publish(Events.Vars_Refreshed);
		assertEquals(0, calls.get());
	}
}
