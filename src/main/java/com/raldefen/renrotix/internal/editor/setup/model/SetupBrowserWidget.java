/*
 * A composite that puts a navigation toolbar and a URL field in one row above an embedded browser
 * that fills the rest of the space. The constructor builds the toolbar row first and then the
 * browser, so the two-column grid places the toolbar and the text field side by side. The browser
 * spans both columns below them. Back and forward buttons step through the browser's history, and
 * pressing Enter in the URL field loads the typed address.
 */
package com.raldefen.renrotix.internal.editor.setup.model;

import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class SetupBrowserWidget extends Composite {

	private Text txtUrl;
	private Browser browser;
	private String url;

	/**
	 * Create the composite.
	 * @param parent
	 */
	public SetupBrowserWidget(Composite parent) {
		super(parent, SWT.NONE);
		// createToolBar also sets this composite's two-column GridLayout, so it must run before
		// the browser is added with its grid data.
		createToolBar(this);
		browser = new Browser(this, SWT.NONE);
		// A horizontal span of 2 and grabbing space both ways give the browser the full width and
		// all remaining height.
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	private void createToolBar(Composite parent) {
		setLayout(new GridLayout(2, false));
		
		// The toolbar takes the first grid cell, and the URL text created below takes the second.
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		
		ToolItem tltmRefresh = new ToolItem(toolBar, SWT.NONE);
		tltmRefresh.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/refresh.png"));
		
		ToolItem tltmGoto = new ToolItem(toolBar, SWT.DROP_DOWN);
		tltmGoto.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/next_nav.png"));
		
		ToolItem tltmBack = new ToolItem(toolBar, SWT.NONE);
		// The listener reads the browser field at click time, so it works even though the browser
		// is assigned only after this method returns.
		tltmBack.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				browser.back();
			}
		});
		tltmBack.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/previous.png"));
		
		ToolItem tltmForward = new ToolItem(toolBar, SWT.NONE);
		tltmForward.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				browser.forward();
			}
		});
		tltmForward.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/next.png"));
		
		txtUrl = new Text(parent, SWT.BORDER);
		txtUrl.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Selecting the whole address on focus lets typing replace it outright.
				txtUrl.selectAll();
			}
		});
		txtUrl.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only Enter navigates; other keystrokes just edit the field.
				if (Utils.isEnterKey(e)) {
					browser.setUrl(txtUrl.getText());
				}
			}
		});
		txtUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}
}
