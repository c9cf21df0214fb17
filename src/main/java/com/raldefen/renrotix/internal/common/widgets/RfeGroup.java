/*
 * Group with the widget background colour whose children sit in one column with no margins. It
 * fills its GridLayout parent horizontally, stays vertically centred and spans two of the parent's
 * columns.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class RfeGroup extends Group {
  
  public RfeGroup(Composite parent, int style) {
    super(parent, style);
    setBackground(UIResources.getColorWidgetBg());
    
    GridLayout gl_compSettings = new GridLayout(1, false);
    gl_compSettings.marginWidth = 0;
    gl_compSettings.marginHeight = 0;
    setLayout(gl_compSettings);
    setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
  }
  
  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

}
