/*
 * Runs whole dataloads through DataloaderApp.execute and checks the notifications they send by
 * looking at what helper programs receive. A webhook program, started once for the class, writes
 * each post it gets as a numbered JSON file into the shared messages directory, which the tests
 * count and read. The email test starts a licence server program on a fixed port and reads its
 * log. runDataload writes every file the app needs, runs it, and reads the run file back for the
 * final status. Because the message directory is shared across tests, counts are compared before
 * and after rather than as absolute numbers.
 */
package com.raldefen.dataloader.common.notification;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.Environment;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.DataloaderApp;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.model.DataloadOptions;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.model.DataloadConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The notifications DataloadExecutor sends at the end of a dataload run, through DataloaderApp.execute,
 * against the stand-ins in stubs/ (the Slack webhook and the refusing licence server).
 */
class NotificationsHandlerImplTest {
	/**
	 * Lives for the whole class: started before the first test and destroyed after the last.
	 */
	private static Process slack;
	/**
	 * The URL the webhook program printed plus a fixed path. It is set once, before any test reads
	 * it.
	 */
	private static String slackUrl;
	@TempDir
	static Path messages;
	/**
	 * A fresh directory per test for input CSVs, outputs and run folders.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startSlackStandIn() throws Exception {
		// Passes port 0. The URL actually used is read back from the program's first output line.
		slack = start("stubs/slack/SlackWebhook.java", "0", messages.toString());
		// readLine blocks until the program prints, so setup waits here for the webhook to be
		// ready.
		String line = new BufferedReader(new InputStreamReader(slack.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(line != null && line.startsWith("Slack webhook stand-in on "), "the Slack stand-in did not start: " + line);
		// Everything from http onward is kept. The path is appended with no leading slash, so the
		// printed URL is expected to end with one.
		slackUrl = line.substring(line.indexOf("http")) + "services/T0/B0/token";
	}

	@AfterAll
	static void stopSlackStandIn() throws Exception {
		slack.destroy();
		// Waiting for exit ensures the process is gone before the temporary directory is removed.
		slack.waitFor();
	}

	@Test
	void completedRunPostsItsStatusAndStepsToSlack() throws Exception {
		// notify_on_completion makes a successful run post as well. The CSV has a header and three
		// data rows.
		DataloadRun run = runDataload(null, new DataloadNotifications().setSlack_webhook_url(slackUrl).setNotify_on_completion(true),
				step(csv("Name\nAnn\nBob\nCid\n")));

		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
		JsonNode msg = lastSlackMessage();
		// The dataload name appears in brackets, followed by the run's status word.
		assertEquals("Execution of dataload [Notified Load] Completed", msg.get("text").asText());
		JsonNode att = msg.get("attachments").get(0);
		assertEquals("Step# 1 [Step 1]", att.get("title").asText());
		// good and danger are Slack attachment colour names; this run had no errors.
		assertEquals("good", att.get("color").asText());
		// The field at index 4 is the Total. It counts the three data rows, not the header.
		JsonNode total = att.get("fields").get(4);
		assertEquals("Total", total.get("title").asText());
		assertEquals("3", total.get("value").asText());
		// The short flag lets Slack lay fields side by side.
		assertTrue(total.get("short").asBoolean(), total.toString());
	}

	@Test
	void errorsAlwaysNotifyButCompletionOnlyWhenAsked() throws Exception {
		// Completion is not requested, so only a failing run should post.
		DataloadNotifications nots = new DataloadNotifications().setSlack_webhook_url(slackUrl);
		long before = messageCount();
		assertEquals(RunStatus.completed, runDataload(null, nots, step(csv("Name\nAnn\n"))).getStatus());
		// The successful run added no message file.
		assertEquals(before, messageCount());

		// This file is never created, so the step fails and the run ends in error.
		DataloadRun run = runDataload(null, nots, step(dir.resolve("absent.csv")));

		assertEquals(RunStatus.error, run.getStatus());
		// Exactly one new message appears: errors are reported even though completion notices are
		// off.
		assertEquals(before + 1, messageCount());
		JsonNode msg = lastSlackMessage();
		assertEquals("Execution of dataload [Notified Load] Errored", msg.get("text").asText());
		JsonNode att = msg.get("attachments").get(0);
		assertEquals("danger", att.get("color").asText());
		// The field at index 1 is Message and carries the failure text, which names the missing
		// file.
		assertEquals("Message", att.get("fields").get(1).get("title").asText());
		assertTrue(att.get("fields").get(1).get("value").asText().contains("absent.csv"), att.toString());
	}

	@Test
	void runThatWasNeverBuiltSendsNothing() {
		// DataloadExecutor notifies from its finally block, with a null run when building the run failed
		assertDoesNotThrow(() -> new NotificationsHandlerImpl().notify(null, null));
	}

	@Test
	void emailGoesToTheLicenceServerWhoseRefusalLeavesTheRunAlone() throws Exception {
		// The email URL comes from the run's environment: "local" is the licence stand-in's default port
		boolean free;
		// Binding and immediately closing the socket probes whether the port is free. If the bind
		// fails, the test is skipped rather than failed.
		try (ServerSocket socket = new ServerSocket(9010, 0, InetAddress.getLoopbackAddress())) {
			free = true;
		} catch (Exception e) {
			free = false;
		}
		assumeTrue(free, "port 9010 is in use");
		// The fixed port is the one the local environment's email URL points to.
		Process server = start("stubs/licenseserver/LicenseServer.java", "9010");
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Lines are skipped until the one beginning with Refusing, which the program prints once
		// it is listening.
		while ((line = out.readLine()) != null && !line.startsWith("Refusing")) {
			// compiler output, if any
		}
		// A null line means the process ended before it was ready.
		assertTrue(line != null, "the licence server stand-in did not start");
		try {
			// Environment.local selects the email URL. The recipient list makes the handler send
			// an email once the run completes.
			DataloadRun run = runDataload(Environment.local,
					new DataloadNotifications().setEmails("ops@mail.example").setNotify_on_completion(true), step(csv("Name\nAnn\n")));

			// The email call is answered with 403, yet the run still completes: a failed
			// notification does not change the run's status.
			assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
			// the stand-in prints each call before it answers
			StringBuilder log = new StringBuilder();
			// ready() stops the loop at the first line not yet buffered, so reading here never
			// blocks on a server that stays silent.
			while (out.ready())
				log.append(out.readLine()).append('\n');
			assertTrue(log.toString().contains("POST /api/v2.0/email/send -> 403"), log.toString());
		} finally {
			// In finally so the port is released even when an assertion fails.
			server.destroy();
			server.waitFor();
		}
	}

	/**
	 * Runs a single .java source file with the JDK that runs the tests, since java can launch a
	 * source file directly.
	 */
	private static Process start(String program, String... args) throws Exception {
		// Two extra slots hold the java binary and the program file, ahead of the program's own
		// arguments.
		String[] cmd = new String[args.length + 2];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = program;
		System.arraycopy(args, 0, cmd, 2, args.length);
		// Error output is merged into standard output, so error text shows up in the lines the
		// tests read.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	private long messageCount() throws Exception {
		// Counts every file in the directory, which only the webhook program writes to.
		try (var files = Files.list(messages)) {
			return files.count();
		}
	}

	private JsonNode lastSlackMessage() throws Exception {
		// The newest message is message-N.json, with N the current file count, so messages are
		// numbered from 1 in arrival order.
		return new ObjectMapper().readTree(messages.resolve("message-" + messageCount() + ".json").toFile());
	}

	private Path csv(String content) throws Exception {
		// A unique temp name lets one test create several inputs without them clashing.
		Path in = Files.createTempFile(dir, "in", ".csv");
		Files.writeString(in, content);
		return in;
	}

	/**
	 * The output name is derived from the input's file name, so each input gets its own output
	 * file.
	 */
	private DataloadStep step(Path in) {
		return new DataloadStep().setType(DataloadType.file_split).setName("Step 1")
				.setInput(new StepSource().setUrl("file://" + in))
				.setOutput(new StepSource().setUrl("file://" + dir.resolve("out-" + in.getFileName())));
	}

	/** Writes the dataload, data-sources, run and options files as DataloadRunner does, then runs it. */
	private DataloadRun runDataload(Environment env, DataloadNotifications nots, DataloadStep step) throws Exception {
		// Shadows the field with a fresh folder per run, so two runs in one test do not share run
		// or dataload files.
		Path dir = Files.createTempDirectory(this.dir, "load");
		Dataload dataload = new Dataload().setId("dl1").setName("Notified Load").setNotifications(nots);
		dataload.addStep(step);
		// The dataload is written under dataloads/dataload-dl1, the layout the app reads it from.
		File dataloadFile = JsonMapper.INSTANCE.toJson(dir.resolve("dataloads/dataload-dl1/raldefen-dataload.json").toFile(), dataload);
		// No data sources are defined, and the network settings are the defaults.
		File dataSourcesFile = JsonMapper.INSTANCE.toJson(dir.resolve("tmp/dataload-datasources.json").toFile(),
				Dtils.mapOf("dataSources", new HashMap<>(), "network", new NetworkConfig()));
		DataloadRun newRun = new DataloadRun().setDataload_id("dl1").setId("r1").setRun_num(1).setEnv(env);
		File runFile = dir.resolve("dataloads/dataload-dl1/run-r1/raldefen-dataload-run.json").toFile();
		// The run carries its own file path, which lets the executor write the final status back
		// into the file read at the end.
		newRun.setDataload_run_file(runFile.getAbsolutePath());
		JsonMapper.INSTANCE.toJson(runFile, newRun);
		File optionsFile = JsonMapper.INSTANCE.toJson(dir.resolve("tmp/options.json").toFile(),
				new DataloadOptions().setEnv("prd").setRenrotixEdition("enterprise"));

		DataloadConfig config = new DataloadConfig();
		config.setDataloadRunUrl(runFile.getAbsolutePath());
		// Both files go in one comma-separated list of dataload URLs.
		config.setDataloadUrls(dataloadFile.getAbsolutePath() + "," + dataSourcesFile.getAbsolutePath());
		config.setOptionsUrl(optionsFile.getAbsolutePath());
		// After execute returns, the run file holds the final status and message.
		new DataloaderApp().execute(config);

		return JsonMapper.INSTANCE.toObject(runFile, DataloadRun.class);
	}
}
