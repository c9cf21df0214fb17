/*
 * Composite holding an SWT Browser that fills its cell, optionally preceded by an empty
 * RfeToolBar; setUrl and getUrl pass straight to the browser.
 */
package com.raldefen.renrotix.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class RfeBrowser extends RfeFillingComposite {

  private Browser browser;

  public RfeBrowser(Composite parent, boolean showToolbar) {
    super(parent);
    if (showToolbar) {
      createToolBar(this);
    }
    // Created after the optional tool bar, so the tool bar comes first in layout order.
    createBrowser(this);
  }

  private void createBrowser(Composite parent) {
    browser = new Browser(parent, SWT.NONE);
    browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 2));
  }

  private void createToolBar(Composite comp) {
    new RfeToolBar(comp);
  }

  @Override
  protected void checkSubclass() {}

  public void setUrl(String url) {
    browser.setUrl(url);
  }

  public String getUrl() {
    return browser.getUrl();
  }
}
