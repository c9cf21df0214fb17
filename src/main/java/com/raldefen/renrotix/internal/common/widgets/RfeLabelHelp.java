/*
 * Wrapping label for help text that fills its grid row horizontally. The text passes through
 * Dtils.emptyIfNull first, because SWT's Label.setText rejects null.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RfeLabelHelp extends Label {

  public RfeLabelHelp(Composite parent, String text) {
    super(parent, SWT.WRAP);
    setText(Dtils.emptyIfNull(text));
    setLayoutData(Utils.newGridDataFillingHorizontal());
  }
  
  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

}
