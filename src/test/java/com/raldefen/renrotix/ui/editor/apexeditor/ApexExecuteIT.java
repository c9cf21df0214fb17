package com.raldefen.renrotix.ui.editor.apexeditor;

import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexResponse;
import com.raldefen.renrotix.internal.debuglogs.model.LogCategory;
import com.raldefen.renrotix.internal.debuglogs.model.LogLevel;
import com.raldefen.renrotix.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Apex editor's Execute runs its ApexExecutorJob with the toolbar's log levels on the
 * org stand-in, which records the Apex and answers with a compile result and a debug log.
 */
class ApexExecuteIT {

	private static Connection conn;

	@BeforeAll
	static void connect() throws Exception {
		conn = OrgStandIn.connect("Apex Org");
	}

	@Test
	void executeSendsTheLogLevelsAndKeepsTheReturnedLog() throws Exception {
		DebugLogLevels levels = Preferences.getDefaultDebugLogLevels();
		levels.put(LogCategory.DB, LogLevel.FINEST);
		ExecuteApexResponse resp = execute("System.debug('hello from ApexExecuteIT');\nInteger i = 1;", levels);
		assertTrue(resp.isCompiled() && resp.isSuccess(), resp.toString());
		assertTrue(resp.getLogText().contains("DB,FINEST") && resp.getLogText().contains("APEX_CODE,DEBUG"), resp.getLogText());
		assertTrue(resp.getLogText().contains("Execute Anonymous: System.debug('hello from ApexExecuteIT');"), resp.getLogText());
		assertEquals("Success", resp.getDebugLog().getStatus());
		assertEquals(resp.getLogText(), Files.readString(resp.getDebugLog().getFile().toPath()));
	}

	/** Run after the org ended the session, Execute logs in again and still sends the log levels. */
	@Test
	void executeAfterTheSessionEndedSendsTheLogLevels() throws Exception {
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://localhost/services/oauth2/revoke"))
				.POST(BodyPublishers.ofString("token=" + conn.getSfdcSession().getSessionId()))
				.header("Content-Type", "application/x-www-form-urlencoded").build(), BodyHandlers.discarding());
		DebugLogLevels levels = Preferences.getDefaultDebugLogLevels();
		levels.put(LogCategory.DB, LogLevel.FINEST);
		ExecuteApexResponse resp = execute("System.debug('after the session ended');", levels);
		assertTrue(resp.getLogText().contains("DB,FINEST"), resp.getLogText());
	}

	@Test
	void compileProblemComesBackWithItsPlace() throws Exception {
		ExecuteApexResponse resp = execute("if (true) {\n  System.debug('x');\n}}", new DebugLogLevels());
		assertFalse(resp.isCompiled() || resp.isSuccess());
		assertEquals("Unexpected token '}'. 3:2", resp.getCompileProblem() + " " + resp.getLine() + ":" + resp.getColumn());
	}

	/** Schedules the editor's job as Execute does and runs the UI thread its callbacks go through. */
	private static ExecuteApexResponse execute(String apex, DebugLogLevels levels) {
		AtomicReference<Object> result = new AtomicReference<>();
		// the callbacks come through the display, made on this thread for waitFor to serve
		Display.getDefault();
		new ApexExecutorJob(conn, ctx -> result.set(ctx.getResponse()), (ctx, e) -> result.set(e), apex, levels).schedule();
		waitFor(() -> result.get() != null);
		assertInstanceOf(ExecuteApexResponse.class, result.get());
		return (ExecuteApexResponse) result.get();
	}
}
