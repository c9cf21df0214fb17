/*
 * A top-level JFace window holding a small web browser: a toolbar with back and forward buttons
 * and an address field sit above an embedded SWT Browser that opens the URL passed to the
 * constructor. Pressing Enter in the address field navigates to the typed text. A location
 * listener copies the browser's current URL back into the field on every navigation, so the field
 * also follows back and forward moves.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class BrowserDialog extends ApplicationWindow {
	private Text txtUrl;
	private Browser browser;
	private final String url;

	public BrowserDialog(String url) {
		// No parent shell, so the window opens as its own top-level shell.
		super(null);
		this.url = url;
		// JFace requires addToolBar before the shell is created, hence the call in the
		// constructor.
		addToolBar(SWT.FLAT | SWT.WRAP);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Two columns with zero spacing and margins; the toolbar and the address field share the
		// first row.
		GridLayout gl_container = new GridLayout(2, false);
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		gl_container.verticalSpacing = 0;
		container.setLayout(gl_container);

		ToolBar toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);

		ToolItem tltmBack = new ToolItem(toolBar, SWT.NONE);
		tltmBack.addSelectionListener(new RfeSelectionAdapter() {
			public void rfeWidgetSelected(SelectionEvent e) {
				browser.back();
			}
		});
		tltmBack.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/previous.png"));

		ToolItem tltmForward = new ToolItem(toolBar, SWT.NONE);
		tltmForward.addSelectionListener(new RfeSelectionAdapter() {
			public void rfeWidgetSelected(SelectionEvent e) {
				browser.forward();
			}
		});
		tltmForward.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/next.png"));

		ToolItem tltmRefresh = new ToolItem(toolBar, SWT.NONE);
		tltmRefresh.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/refresh.png"));

		ToolItem tltmGoto = new ToolItem(toolBar, SWT.DROP_DOWN);
		tltmGoto.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/next_nav.png"));
		txtUrl = new Text(container, SWT.BORDER);
		txtUrl.addFocusListener(new FocusAdapter() {
			// Selecting everything on focus lets a typed address replace the old one entirely.
			public void focusGained(FocusEvent e) {
				txtUrl.selectAll();
			}
		});
		txtUrl.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (Utils.isEnterKey(e)) {
					browser.setUrl(txtUrl.getText());
				}
			}
		});
		txtUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		browser = new Browser(container, SWT.NONE);
		// The browser grabs spare width and height, so it takes up the window's remaining area
		// when resized.
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 2));

		browser.setUrl(url);
		// Both the changing and changed events refresh the address field from browser.getUrl(),
		// keeping it in step with navigation started from links or the toolbar.
		browser.addLocationListener(new LocationListener() {

			@Override
			public void changing(LocationEvent event) {
				txtUrl.setText(browser.getUrl());
			}

			@Override
			public void changed(LocationEvent event) {
				txtUrl.setText(browser.getUrl());
			}
		});
		return container;
	}

	@Override
	protected void configureShell(Shell browserShell) {
		super.configureShell(browserShell);
		browserShell.setText("Browser");
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial window size in pixels.
		return new Point(844, 642);
	}

}
