/*
 * Label with optional help, like RfeLabel, but drawn by a CLabel inside a one-column composite
 * with no spacing, side margins or height margin. The composite takes the grid placement, left or
 * right and top aligned. The tooltip, the " (?)" suffix and the double-click help box all go on
 * the inner CLabel.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class RfeLabel2 extends Composite {
  private CLabel label;
  
  public RfeLabel2(Composite parent, String text, String description) {
    this(parent, text, description, false);
  }

  public RfeLabel2(Composite parent, String text, String description, boolean leftAlign) {
    super(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.verticalSpacing = 0;
    gridLayout.marginRight = 0;
    gridLayout.marginLeft = 0;
    gridLayout.marginHeight = 0;
    gridLayout.horizontalSpacing = 0;
    setLayout(gridLayout);
    if (leftAlign) {
      setLayoutData(
        new GridData(SWT.LEFT, SWT.TOP, false, false));
    } else {
      setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
    }

    // The CLabel is private and has no getter, so its text and tooltip are fixed once the
    // constructor ends.
    label = new CLabel(this, SWT.NONE);
    label.setText(text);
    if (Dtils.isNotBlank(description)) {
      label.addMouseListener(Utils.newMouseDoubleClickListener(() -> Utils.showInfo("Help for [" + text + "]", description)));
      String desc = Dtils.join(Dtils.breakSentence(description, 200), "\n").trim();
      label.setToolTipText(desc);
      label.setText(text + " (?)");
    }
  }
  
  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
}
