/*
 * Top-level variables panel. Under a free license it shows only an error message. Otherwise it
 * shows Custom and Standard tabs, with Custom selected first. Focus goes to the custom table when
 * one exists, and to the default composite behaviour otherwise.
 */
package com.raldefen.renrotix.internal.variables;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class VariablesWidget extends RfeMarginComposite {

  private RfeTabFolder tabFolder;
  private CustomVariablesWidget customWidget;

  public VariablesWidget(Composite parent, int style) {
    super(parent, style);
    if (LicenseLimits.instance.isFree()) {
      new ErrorText(this, "Variables feature is available in Essential+ editions");
      return;
    }

    tabFolder = new RfeTabFolder(this);
    tabFolder.addTab("Custom", null, customWidget = new CustomVariablesWidget(tabFolder, SWT.NONE));
    tabFolder.addTab("Standard", null, new StandardVariablesWidget(tabFolder, SWT.NONE));
    tabFolder.setSelection("Custom");

  }

  @Override
  public boolean setFocus() {
    // customWidget stays null on the free-license path, where no tabs are built.
    if (customWidget == null)
      return super.setFocus();
    return customWidget.setFocus();
  }
}
