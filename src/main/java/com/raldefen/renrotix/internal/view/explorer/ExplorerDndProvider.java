/*
 * Makes the explorer tree's selection draggable as plain text. A drag is cancelled when nothing is
 * selected, and only the text transfer type receives data. Fields and objects contribute their
 * qualified names, any other node its label, and all of them are joined with ", ".
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;

public class ExplorerDndProvider implements DragSourceListener {
  
  private TreeViewer viewer;

  public ExplorerDndProvider(TreeViewer viewer) {
    this.viewer = viewer;
  }

  public void dragStart(DragSourceEvent event) {
    // only allow dragging when something is selected
    List<Object> selectedObjects = Utils.getSelections(viewer);
    if (selectedObjects == null || selectedObjects.isEmpty()) {
      // Setting doit to false cancels the drag before it begins.
      event.doit = false;
    }
  }

  public void dragSetData(DragSourceEvent event) {
    // only support text
    List<Object> elements = Utils.getSelections(viewer);
    // Leaves event.data unset for an empty selection or a non-text transfer type.
    if (elements.isEmpty() || !TextTransfer.getInstance().isSupportedType(event.dataType)) { 
      return;
    }
    List<String> texts = new ArrayList<>();
    // For example, selecting two fields yields their two qualified names joined as "A, B".
    for (Object elem : elements) {
      if (elem instanceof ExplorerField) {
        texts.add(((ExplorerField) elem).getQualifiedName());
      } else if (elem instanceof ExplorerObject) {
        texts.add(((ExplorerObject) elem).getQualifiedName());
      } else {
        // Every other node is cast to ExplorerBase and must have a non-null label.
        texts.add(((ExplorerBase) elem).getLabel().toString());
      }
    }

    event.data = Dtils.join(texts, ", ");
  }

  public void dragFinished(DragSourceEvent event) {
    // Not needed
  }

}
