package com.raldefen.renrotix.internal.editor.queryeditor;

import java.util.function.Consumer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.console.MessageConsole;

/**
 * Message console that hands every line appended to it to a listener (e.g. a console search that
 * filters the output as it arrives).
 */
public class RenrotixMessageConsole extends MessageConsole {

	private Consumer<String> consoleListener;
	private StringBuilder pending = new StringBuilder();

	public RenrotixMessageConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		getDocument().addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			@Override
			public void documentChanged(DocumentEvent event) {
				onTextAppended(event.getText());
			}
		});
	}

	public void setConsoleListener(Consumer<String> consoleListener) {
		this.consoleListener = consoleListener;
	}

	/**
	 * Complete lines go to the listener; a trailing partial line waits for its end.
	 */
	private synchronized void onTextAppended(String text) {
		if (consoleListener == null || text == null) {
			return;
		}
		pending.append(text);
		int end;
		while ((end = pending.indexOf("\n")) >= 0) {
			consoleListener.accept(pending.substring(0, end).replace("\r", ""));
			pending.delete(0, end + 1);
		}
	}
}
