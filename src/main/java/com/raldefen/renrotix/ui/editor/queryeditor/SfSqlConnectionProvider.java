/*
 * Language-server stream connection provider whose lifecycle methods each print a trace message to
 * standard output; start launches no process, and both stream getters return null.
 */
package com.raldefen.renrotix.ui.editor.queryeditor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.lsp4e.server.ProcessStreamConnectionProvider;

public class SfSqlConnectionProvider extends ProcessStreamConnectionProvider {

	public SfSqlConnectionProvider() {
		System.out.println("Starting connection provider");
	}

	@Override
	public void start() throws IOException {
		System.out.println("Starting...");
	}
	
	@Override
	public InputStream getInputStream() {
		System.out.println("Getting input stream");
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		System.out.println("Getting output stream");
		return null;
	}

	@Override
	public void stop() {
		System.out.println("Stopping");
	}
}
