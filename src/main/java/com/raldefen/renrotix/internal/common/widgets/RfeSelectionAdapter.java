/*
 * Selection adapter that sends default selection, such as Enter, to the same handler and runs each
 * subclass's rfeWidgetSelected inside Utils.runInErrorGuard.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public abstract class RfeSelectionAdapter extends SelectionAdapter {
  public void widgetDefaultSelected(SelectionEvent e) {
    widgetSelected(e);
  }

  public void widgetSelected(SelectionEvent e) {
    Utils.runInErrorGuard(() -> rfeWidgetSelected(e));
  }

  public abstract void rfeWidgetSelected(SelectionEvent e);
}
