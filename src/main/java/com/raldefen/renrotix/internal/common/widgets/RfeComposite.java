package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.widgets.Composite;

/**
 * Composite that only adds the shared widget background colour.
 */
public class RfeComposite extends Composite {
  
  public RfeComposite(Composite parent, int style) {
    super(parent, style);
    setBackground(UIResources.getColorWidgetBg());
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

}
