package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Composite that fills its parent with a grid of the given column count. It owns event
 * subscriptions that end with the widget.
 */
public class RfeFillingComposite extends Composite {

  protected EventSubscriptions subs = new EventSubscriptions();

  public RfeFillingComposite(Composite parent) {
    this(parent, SWT.NONE, 1);
  }

  public RfeFillingComposite(Composite parent, int style) {
    this(parent, style, 1);
  }

  public RfeFillingComposite(Composite parent, int style, int columns) {
    super(parent, style);
    // A parent's disposal releases this widget without calling dispose(); this listener still runs.
    addDisposeListener(e -> subs.unsubscribe());
    setLayout(Utils.newGridLayout(columns, 0, 5));
    setLayoutData(Utils.newGridDataFilling());
    setBackground(UIResources.getColorWidgetBg());
  }

  @Override
  public void dispose() {
    // Unsubscribing first means no handler keeps firing against a disposed widget.
    subs.unsubscribe();
    super.dispose();
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
}
