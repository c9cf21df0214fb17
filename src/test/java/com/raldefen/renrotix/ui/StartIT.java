package com.raldefen.renrotix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as the README says (bin/renrotix on the packaged layout, in the integration-test
 * phase) under this test's DISPLAY, against the refusing licence server stand-in on a free localhost
 * port. Offline, the network check shows its dialog; with the dev setting "ignore network errors" its
 * Exit App goes on, as a developer would press it. The licence check then shows its error and exits.
 */
class StartIT {

	@TempDir
	Path tmp;

	private final List<Process> processes = new ArrayList<>();

	@AfterEach
	void kill() {
		for (Process p : processes) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
		}
	}

	@Test
	void workbenchOpensStartupStepsRunAndTheRefusedLicenceEndsTheProgram() throws Exception {
		Path project = Path.of("").toAbsolutePath();
		Path build = Path.of(StartIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		Path bundle;
		try (var files = Files.list(build)) {
			bundle = files.filter(f -> f.getFileName().toString().matches("com\\.raldefen\\.renrotix\\.core-.*(?<!-sources|-tests)\\.jar"))
					.findFirst().orElse(null);
		}
		assumeTrue(bundle != null && Files.isDirectory(build.resolve("platform/plugins")), "no packaged layout in " + build);
		assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY");

		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Path serverLog = tmp.resolve("licence-server.log");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		start(new ProcessBuilder(java, "stubs/licenseserver/LicenseServer.java", "" + port), project, serverLog);
		await(serverLog, "Refusing licence server stand-in");

		// the workspace's settings of this release with the dev setting; a hosts file that knows only
		// localhost keeps the program from any outside host
		Path ws = tmp.resolve("ws");
		Files.createDirectories(ws.resolve("rfcommon/settings"));
		String version;
		try (JarFile jar = new JarFile(bundle.toFile())) {
			version = jar.getManifest().getMainAttributes().getValue("Bundle-Version");
		}
		Files.writeString(ws.resolve("rfcommon/settings/app_settings.json"),
				"{\"version\":\"" + version + "\",\"devSettings\":{\"ignoreNetworkError\":true}}");
		Path hosts = Files.writeString(tmp.resolve("hosts"), "127.0.0.1 localhost\n");

		ProcessBuilder pb = new ProcessBuilder("bash", "bin/renrotix", "-data", ws.toString());
		pb.environment().put("BUILD_DIR", build.toString());
		pb.environment().put("JAVA_OPTS", "-Drenrotix.licenseServerBaseUrl=http://localhost:" + port
				+ " -Djdk.net.hosts.file=" + hosts);
		Process app = start(pb, project, tmp.resolve("renrotix.out"));

		// the log file lands in the workspace (bin/renrotix passes it as renrotix.workspace)
		Path log = ws.resolve("rfcommon/logs/renrotix.log");
		await(log, "Starting migration with workspacePath=" + ws);
		// postStartup runs once the workbench window is open: the install-path check, then the network check
		await(log, "Identified AppPath = " + build.resolve("platform"));
		await(log, "Could not connect to Server");
		Thread.sleep(3000);
		press(KeyEvent.VK_TAB, KeyEvent.VK_TAB, KeyEvent.VK_SPACE); // the network dialog's Exit App

		String text = await(log, "Error while initializing/verifying License.");
		assertTrue(text.contains("403 Forbidden"), text);
		assertTrue(Files.readString(serverLog).contains("POST /api/v2.0/license/check -> 403"));
		Thread.sleep(2000);
		press(KeyEvent.VK_ENTER); // Close on the licence error: the program exits with -1
		assertTrue(app.waitFor(60, TimeUnit.SECONDS), "still running after the licence error was closed");
		assertEquals(255, app.exitValue());
	}

	private Process start(ProcessBuilder pb, Path dir, Path out) throws Exception {
		Process p = pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		processes.add(p);
		return p;
	}

	/** Waits for the text in the file while the processes run; on failure shows the program's output. */
	private String await(Path file, String text) throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		String content;
		while (true) {
			boolean running = processes.stream().allMatch(Process::isAlive);
			content = Files.exists(file) ? Files.readString(file) : "";
			if (content.contains(text))
				return content;
			if (!running || System.currentTimeMillis() > end)
				break;
			Thread.sleep(250);
		}
		Path out = tmp.resolve("renrotix.out");
		fail("no \"" + text + "\" in " + file + ":\n" + content
				+ (Files.exists(out) ? "\nprogram output:\n" + Files.readString(out) : ""));
		return null;
	}

	private static void press(int... keys) throws Exception {
		Robot robot = new Robot();
		for (int key : keys) {
			robot.keyPress(key);
			robot.keyRelease(key);
			robot.delay(300);
		}
	}
}
