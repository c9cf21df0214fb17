/*
 * Composite that shows object documentation in an embedded browser below a toolbar with refresh
 * and open-externally buttons. init loads the current object once, setSobject switches object and
 * reloads through the service cache, and the refresh button forces a new fetch; all three go
 * through refresh, which asks ObjectDocService for the URL pair and then updates the widgets.
 */
package com.raldefen.renrotix.ui.editor.objecteditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.widgets.RfeBrowser;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class ObjectDocsWidget extends RfeMarginComposite implements Initable {
	private RfeToolBar tb;
	private RfeBrowser browser;
	private String sobjName;
	private boolean initDone = false;
	private Pair<String, String> urls;
	private ToolItem btnExternal;
	private RfeFillingComposite comp;

	public ObjectDocsWidget(Composite parent, String sobjName) {
		super(parent);
		this.sobjName = sobjName;
		createToolbar();
		comp = new RfeFillingComposite(this);
	}

	private void createBrowser() {
		this.browser = new RfeBrowser(comp, false);
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(() -> refresh(true));
		// Opens the external page from the last loaded pair; the button stays disabled until a
		// load returns a non-null external URL.
		btnExternal = tb.button("icons2/web_app.png", "View Externally", "Open help page in an external browser", () -> Utils.openUrl(urls.getLeft()));
		btnExternal.setEnabled(false);
	}

	private void refresh(boolean force) {
		if (sobjName == null) {
			return;
		}

		// The service call may reach the network, so the widget updates that follow it are wrapped
		// in Utils.syncExec.
		Utils.runInExecutingWidget(this, "Refreshing...", monitor -> {

			urls = ObjectDocService.instance.getDocsUrl(sobjName, force, monitor);

			Utils.syncExec(() -> {
				// the browser is created lazily on the first load
				if (browser == null) {
					createBrowser();
				}

				btnExternal.setEnabled(urls.getLeft() != null);
				browser.setUrl(urls.getRight());
				browser.setFocus();
			});
		});

	}

	@Override
	public void init() {
		// initDone makes repeated init calls no-ops, so the page is not reloaded each time.
		if (!initDone) {
			refresh(false);
			initDone = true;
		}
	}

	public void setSobject(String sobjName) {
		this.sobjName = sobjName;
		refresh(false);
	}
}
