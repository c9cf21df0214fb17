/*
 * SWT Link whose anchors open web addresses looked up in the given map. The caller sets the link
 * markup. On a click the map is keyed by the event text, which SWT fills with the anchor's href,
 * or with its text when no href is set.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public class RfeLink extends Link {
  public RfeLink(Composite parent, Map<String, String> urls) {
    super(parent, SWT.NONE);
    
    Map<String, String> furls = Dtils.initMap(urls);
    
    addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) { 
        String url = furls.get(event.text);
        if(Dtils.isNotBlank(url)) {
          Utils.openUrl(url);
        }
      }
    });
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

}
