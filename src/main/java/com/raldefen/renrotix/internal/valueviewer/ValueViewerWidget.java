/*
 * Shows values published on the ValueViewer_Value event in an XML-highlighted code viewer below a
 * toolbar with a search box. The constructor subscribes, builds the toolbar and a filling
 * container, then creates the first viewer. handleValue writes into whichever viewer currently
 * exists. A WritableValue instead disposes the container's children and creates a fresh viewer.
 */
package com.raldefen.renrotix.internal.valueviewer;

import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.valueviewer.model.WritableValue;

import org.eclipse.swt.widgets.Composite;

public class ValueViewerWidget extends RfeMarginComposite {

  private RfeToolBar tb;
  private RfeFillingComposite comp;
  private int numberOfLines;

  private CodeViewerWidget viewer;

  public ValueViewerWidget(Composite parent) {
    super(parent);

    subs.subscribe(Events.ValueViewer_Value, e -> handleValue(e.getData()));

    createToolbar();

    comp = new RfeFillingComposite(this);

    initEmpty();
  }


  private void createToolbar() {
    tb = new RfeToolBar(this);
    tb.addSearch(val -> handleSearch(val));
  }

  private void handleSearch(String val) {
  }


  /**
   * Null clears the text, and any object other than a WritableValue is shown through its
   * toString().
   */
  private void handleValue(Object data) {
    if (data == null) {
      viewer.setText("");
      return;
    }
    if (data instanceof WritableValue) {
      initWritableValue((WritableValue) data);
    } else {
      viewer.setText(data.toString());
    }

  }


  private void initWritableValue(WritableValue data) {
    Utils.disposeChildren(comp);

    viewer = new CodeViewerWidget(comp, true, true, false, CodeLanguage.xml);
    viewer.setText("No value to show");
  }

  /**
   * Disposing the children first leaves exactly one viewer in comp, and the viewer field is
   * pointed at that new one.
   */
  private void initEmpty() {
    Utils.disposeChildren(comp);

    viewer = new CodeViewerWidget(comp, true, true, false, CodeLanguage.xml);
    viewer.setText("No value to show");
  }
}
