/*
 * Wraps an RfeBrowser in a filling composite and loads the given URL at construction.
 */
package com.raldefen.renrotix.internal.browserwidget;

import com.raldefen.renrotix.internal.common.widgets.RfeBrowser;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;

import org.eclipse.swt.widgets.Composite;

public class BrowserWidget extends RfeFillingComposite {
  
  private String url;
  private RfeBrowser browser;
  
  public BrowserWidget(Composite parent, String url){
    super(parent);
    // Must be set before createBrowser, which reads this field.
    this.url = url;
    createBrowser(this);
  }
  
  private void createBrowser(Composite comp){
    browser = new RfeBrowser(comp, false);
    browser.setUrl(url);
  }
  
  /**
   * Asks the browser for its URL, so the result follows navigation rather than the stored
   * constructor value.
   */
  public String getUrl(){
    return this.browser.getUrl();
  }
  

}
