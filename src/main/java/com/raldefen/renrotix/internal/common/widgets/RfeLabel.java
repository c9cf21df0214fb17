/*
 * Form label, right-aligned and top-aligned in its grid cell by default. When a description is
 * given, the label gains a " (?)" suffix, a tooltip holding the description split by
 * Dtils.breakSentence at 200 and joined with newlines, and a double-click that opens a help box
 * titled with the bare text.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RfeLabel extends Label {

  public RfeLabel(Composite parent, String text, String description) {
    this(parent, text, description, false, false);
  }

  public RfeLabel(Composite parent, String text, String description, boolean leftAlign) {
    this(parent, text, description, leftAlign, false);
  }

  public RfeLabel(Composite parent, String text, String description, boolean leftAlign, boolean centerAlign) {
    super(parent, SWT.NONE);
    // leftAlign overrides the default right alignment, and centerAlign changes only the vertical
    // position.
    setLayoutData(new GridData(leftAlign ? SWT.LEFT : SWT.RIGHT,
        centerAlign ? SWT.CENTER : SWT.TOP, false, false));
    setText(text);
    if (Dtils.isNotBlank(description)) {
      addMouseListener(Utils.newMouseDoubleClickListener(() -> Utils.showInfo("Help for [" + text + "]", description)));
      String desc = Dtils.join(Dtils.breakSentence(description, 200), "\n").trim();
      setToolTipText(desc);
      setText(text + " (?)");
    }
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
}
