// Stand-in for org.eclipse.lsp4e (ProcessStreamConnectionProvider), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.lsp4e.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Runs a language server command as a process and exposes the process's streams. */
public abstract class ProcessStreamConnectionProvider {
	private List<String> commands;
	private String workingDirectory;
	private Process process;

	protected void setCommands(List<String> commands) {
		this.commands = commands;
	}

	protected void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public void start() throws IOException {
		if (commands == null || commands.isEmpty()) {
			throw new IOException("No command set for the language server");
		}
		ProcessBuilder builder = new ProcessBuilder(commands).redirectError(ProcessBuilder.Redirect.INHERIT);
		if (workingDirectory != null) {
			builder.directory(new File(workingDirectory));
		}
		process = builder.start();
	}

	/** The server's output (its stdout), or null before start. */
	public InputStream getInputStream() {
		return process == null ? null : process.getInputStream();
	}

	/** The server's input (its stdin), or null before start. */
	public OutputStream getOutputStream() {
		return process == null ? null : process.getOutputStream();
	}

	public void stop() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}
}
