/*
 * A composite that shows a read-only diff of two strings, using either Eclipse's TextMergeViewer
 * or an embedded browser that loads a page built by DiffViewerService. The diff editor preference
 * chooses between them once, on the first init. Strings passed before the viewer exists are stored
 * and applied when init creates it. dispose deletes the page file in browser mode.
 */
package com.raldefen.renrotix.internal.compare;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.compare.StringCompareInput;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.Utilities;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class DiffViewerWidget extends RfeMarginComposite implements Initable {

	private CompareConfiguration config;
	private TextMergeViewer widget;
	private Browser browser;

	private String leftLabel;
	private String rightLabel;
	/**
	 * initDone stops the viewer from being built twice; eclipse records the mode chosen then, and
	 * it stays fixed for the widget's life.
	 */
	private boolean initDone;
	private boolean eclipse;
	private String source;
	private String target;

	private CodeLanguage lang;

	private String file;

	public DiffViewerWidget(Composite parent, String leftLabel, String rightLabel) {
		super(parent);
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
	}

	private void createEclipse() {
		config = new CompareConfiguration();
		// The ancestor label comes from the compare plugin's own string table.
		config.setAncestorLabel(Utilities.getString("ComparePreferencePage.ancestor.label")); //$NON-NLS-1$
		config.setLeftLabel(leftLabel);
		config.setLeftEditable(false);
		config.setRightLabel(rightLabel);
		config.setRightEditable(false);

		this.widget = new TextMergeViewer(this, SWT.BORDER, config);
		this.widget.getControl().setLayoutData(Utils.newGridDataFilling());

	}

	private void createBrowser() {
		// Makes sure the local server is running before any page URL is needed. The page file name
		// is picked once here and reused by every later update, so each update overwrites the same
		// file.
		DiffViewerService.instance.init();

		this.browser = new Browser(this, SWT.NONE);
		this.browser.setLayoutData(Utils.newGridDataFilling());
		
		// The diff page relies on the extracted script library, so JavaScript must be on.
		if(!this.browser.getJavascriptEnabled())
			this.browser.setJavascriptEnabled(true);

		this.file = DiffViewerService.instance.createNewDiffFile();
	}
	
	public void setInput(String source, String target, CodeLanguage lang) {
		// A change of language alone does not redraw when both strings match the current ones. On
		// a first call with both strings null, this returns before init ever runs.
		if(isSame(this.source, source) && isSame(this.target, target))
			return;
		
		this.source = source;
		this.target = target;
		this.lang = lang;
		
		init();
		
		setInput();
	}

	private boolean isSame(String val1, String val2) {
		// A null old value and an empty new value count as the same: emptyIfNull(null) gives "",
		// which equals "". An empty old value and a null new value do not, because "".equals(null)
		// is false.
		if((val1 == null && val2 == null) || Dtils.emptyIfNull(val1).equals(val2))
			return true;
		else
			return false;
	}

	private void setInput() {
		if (!initDone)
			return;
		
		if (eclipse) {
			this.widget.setInput(new DiffNode(new StringCompareInput("Source", Dtils.emptyIfNull(source)), new StringCompareInput("Target", Dtils.emptyIfNull(target))));
		}
		else {
			// The browser page receives target as left and source as right, while the Eclipse
			// viewer receives Source first and Target second.
			String url = DiffViewerService.instance.saveDiffContent(this.file,
					Dtils.emptyIfNull(target),
					Dtils.emptyIfNull(source),
					lang == null ? "text/plain" : lang.getMimeType());

			// After the first update the URL is unchanged, so a refresh follows to reload the
			// rewritten file.
			this.browser.setUrl(url);
			this.browser.refresh();
		}

	}
	
	@Override
	public void dispose() {
		// The diff file exists only once the browser viewer has been created
		if(!eclipse && this.file != null)
			DiffViewerService.instance.deleteDiffFile(this.file);
		
		super.dispose();
	}

	@Override
	public void init() {
		if(!initDone) {
		
			// Only the value "eclipse", in any case, selects the Eclipse viewer; any other value
			// selects the browser.
			eclipse = (Preferences.getDiffEditor().equalsIgnoreCase("eclipse"));
			
			if(eclipse)
				createEclipse();
			else
				createBrowser();
			
			this.initDone = true;
			
			// Lays out the newly created child so it gets sized, and then applies any strings
			// stored before init.
			layout();
			
			setInput();
		}
	}

	public void setIgnoreWhitespace(boolean enabled) {
		// init is forced so that config exists in Eclipse mode; in browser mode config stays null
		// and the setting has no effect.
		init();
		
		// Only the eclipse viewer has a compare configuration
		if(config != null)
			config.setProperty("IGNORE_WHITESPACE", enabled);
	}
}
