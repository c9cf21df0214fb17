/*
 * Mirrors a message console into a read-only text editor that shows only the lines matching a
 * filter query. On init it takes a snapshot of the console document and registers a listener. For
 * each new line, the listener appends it to the full text and, if it matches, to the filtered
 * text, which reaches the document through a debounced update. Changing the query, or pressing
 * Refresh or Clear, rebuilds the filtered text from the full text, and dispose removes the
 * listener.
 */
package com.raldefen.renrotix.ui.editor.consolesearch;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.debuglogs.model.StringEditorInput;
import com.raldefen.renrotix.internal.editor.queryeditor.RenrotixMessageConsole;
import com.raldefen.renrotix.internal.utils.Utils;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleSearchEditor extends ExtensionBasedTextEditor {
	
	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogUserDebugWidget");

	public static final String ID = "com.raldefen.ui.editor.consolesearch.ConsoleSearchEditor";
	private RfeMarginComposite comp;
	private RfeToolBar tb;
	private Searcher searcher = new Searcher(false);
	private ConsoleSearchEditorInput input;
	private Text txtFilter;
	/**
	 * Full console text and its matching subset: the listener appends to both, while filter
	 * recomputes the subset from the full text.
	 */
	private String consoleText = "";
	private String filteredText = "";
	private Function<Void> debouncedFun;

	public ConsoleSearchEditor() {
		super();
		// Debounce document updates while console lines stream in
		Function<Void> setFilteredText = () -> {
			Utils.syncExec(() -> setText(filteredText));
			return null;
		};
		// With a 500 ms debounce, a burst of lines arriving less than 500 ms apart produces one
		// document update once the burst pauses, not one update per line.
		debouncedFun = $.debounce(setFilteredText, 500);
	}

	/**
	 * 
	 * Create the contents of the editor part
	 */
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(Utils.newGridLayout(1, 0, 0));
		comp = new RfeMarginComposite(parent);
		createToolbar(comp);

		Composite compDetails = new Composite(comp, SWT.NONE);
		compDetails.setLayoutData(Utils.newGridDataFilling());
		compDetails.setLayout(new FillLayout());
		
		super.createPartControl(compDetails);
		refresh();
	}

	private void createToolbar(RfeMarginComposite comp) {
		tb = new RfeToolBar(comp);
		tb.buttonRefresh(this::refresh);
		 // Clear empties only this editor's copy of the text. The console document is untouched,
		 // so a later Refresh brings back all of its lines.
		 tb.buttonRemove("Clear", "Clear log", ()->{ consoleText = ""; filter();});

		txtFilter = tb.addSearch(null, "Filter Console", null, val -> filterEntries(val));
		txtFilter.setFocus();
	}

	private void filterEntries(String val) {
		// Skips re-filtering when the searcher reports that the query has not changed.
		if (searcher.isUpdated(val)) {
			searcher.setQuery(val);
			filter();
		}
	}

	@Override
	public void setFocus() {
		// Focus goes to the filter field rather than to the text area.
		txtFilter.setFocus();
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void dispose() {
		// Removes this editor's listener so the console stops appending to a disposed editor. This
		// step is skipped if init never ran.
		if (input != null) {
			((RenrotixMessageConsole) input.getConsole()).setConsoleListener(null);
		}
		super.dispose();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// The text editor gets an empty input of its own. The real input must be a
		// ConsoleSearchEditorInput whose console is a RenrotixMessageConsole, or these casts throw
		// ClassCastException.
		super.init(site, new StringEditorInput(""));
		this.input = (ConsoleSearchEditorInput) input;
		setPartName(this.input.getName());
		((RenrotixMessageConsole) this.input.getConsole())
			.setConsoleListener(line -> Dtils.runQuietly(() -> {
				// Each line is prefixed with a newline, so text appended to an empty buffer starts
				// with an empty line, which filter then treats as a line of its own.
				consoleText += "\n" + line;
				if (searcher.isMatches(line)) {
					filteredText += "\n" + line;
					debouncedFun.apply();
				}
			}));
		refresh();
	}

	private void refresh() {
		initConsoleText();
		filter();
	}

	public void filter() {
		// For example, three lines where only the second matches give just that line, with no
		// leading or trailing newline. The result is written to the document at once, without the
		// debounce.
		filteredText = Arrays.asList(consoleText.split("\n"))
				.stream().filter(line -> searcher.isMatches(line))
				.collect(Collectors.joining("\n"));
		setText(filteredText);
	}

	private void initConsoleText() {
		consoleText = ((MessageConsole)input.getConsole()).getDocument().get();
	}

	public void setText(String text) {
		try {
			IDocument doc = getDocument();
			// Nothing is written when there is no document provider or document. Failures are
			// logged instead of thrown, so the listener and filter never see them.
			if (doc != null) {
				doc.set(text);
			}
		} catch (Exception e) {
			logger.error("Exception while setting the user debug log", e);
		}
	}

	private IDocument getDocument() {
		IDocumentProvider dp = getDocumentProvider();
		if (dp == null) {
			return null;
		}
		return dp.getDocument(getEditorInput());
	}
}
