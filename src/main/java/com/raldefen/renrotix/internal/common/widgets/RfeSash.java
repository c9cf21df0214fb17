/*
 * SashForm that fills its grid cell and uses the widget background. The id constructor makes it
 * vertical with smooth dragging and stores the id, while the style constructor leaves the id null.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class RfeSash extends SashForm {
  private String id;
  
  public RfeSash(Composite parent, String id) {
    this(parent, SWT.VERTICAL | SWT.SMOOTH);
    this.id = id;
  }
  
  public RfeSash(Composite parent, int style) {
    super(parent, style);
    setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    setBackground(UIResources.getColorWidgetBg());
  }
  
  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * Passes the values to setWeights, which needs exactly one weight per child.
   */
  public void setSizes(int... values) {
    super.setWeights(values);
    
  }
  
}
