package com.raldefen.renrotix.internal.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Java version check, the first startup step after the workbench window opens: an old Java 8
 * update stops startup with a message; everything else passes.
 */
class StartupShutdownServiceTest {

	private final String runtimeVersion = System.getProperty("java.runtime.version");

	@AfterEach
	void restore() {
		System.setProperty("java.runtime.version", runtimeVersion);
	}

	@Test
	void javaEightUpdatesBelow101AreRefusedWithAMessage() throws Exception {
		assertEquals("true, no dialog", check("1.8.0_144-b01"));
		assertEquals("false, 1 dialog", check("1.8.0_92-b14"));
		assertEquals("true, no dialog", check("1.8.0_101-b13"));
		assertEquals("true, no dialog", check("1.9.0-ea"));
		assertEquals("true, no dialog", check(runtimeVersion));
	}

	/** Runs the check and closes the message it shows, reporting the result and the dialogs seen. */
	private String check(String version) throws Exception {
		System.setProperty("java.runtime.version", version);
		Display display = Display.getDefault();
		List<Shell> before = List.of(display.getShells());
		int[] dialogs = { 0 };
		// runs inside the message dialog's event loop, or after the check when none opened
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (!before.contains(shell)) {
					dialogs[0]++;
					shell.close();
				}
			}
		});
		Method m = StartupShutdownService.class.getDeclaredMethod("checkJavaVersion");
		m.setAccessible(true);
		boolean ok = (boolean) m.invoke(StartupShutdownService.INSTANCE);
		while (display.readAndDispatch()) {
		}
		return ok + ", " + (dialogs[0] == 0 ? "no dialog" : dialogs[0] + " dialog");
	}
}
