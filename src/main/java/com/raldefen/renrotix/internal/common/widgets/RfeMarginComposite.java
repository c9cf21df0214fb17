package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Like RfeFillingComposite but built with a different grid spacing. It also owns subscriptions
 * ended on dispose.
 */
public class RfeMarginComposite extends Composite {

  protected EventSubscriptions subs = new EventSubscriptions();

  public RfeMarginComposite(Composite parent) {
    this(parent, SWT.NONE);
  }
  
  public RfeMarginComposite(Composite parent, int style) {
    this(parent, style, 1);
  }
  
  public RfeMarginComposite(Composite parent, int style, int columns) {
    super(parent, style);
    setLayout(Utils.newGridLayout(columns, 3, 3));
    setLayoutData(Utils.newGridDataFilling());
    setBackground(UIResources.getColorWidgetBg());
    // A parent's disposal releases this composite without calling dispose(), so the listener
    // ends the subscriptions then too.
    addDisposeListener(e -> subs.unsubscribe());
  }
  
  @Override
  public void dispose() {
    // Subscriptions are dropped before disposal so no handler outlives the widget.
    subs.unsubscribe();
    super.dispose();
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
}
