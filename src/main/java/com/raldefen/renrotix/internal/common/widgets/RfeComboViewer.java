/*
 * Read-only combo that shows a list of items and remembers the last accepted choice in
 * prevSelection. Labels come from getItemText, which uses UILabelProvider labels where the item
 * provides them and toString otherwise. Each user pick goes through the optional selection
 * listener, which can veto it, and vetoed picks and separator entries are undone by reselecting
 * prevSelection. Selections made in code go through setSelection(T), which silences the change
 * listener while it runs.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RfeComboViewer<T> extends ComboViewer {
  
  public static final String SEPARATOR = "----------";
  
  private T selection;
  
  private List<T> items;
  
  private Function<T, Boolean> selectionListener;
  
  private T prevSelection;
  
  /**
   * Set while setSelection(T) changes the selection from code, so the listener ignores the events
   * those changes fire and does not call the selection listener again.
   */
  private boolean withinEvent;
  
  public RfeComboViewer(Composite parent, List<T> items, T selection) {
    super(parent, SWT.READ_ONLY);
    this.items = items;
    this.selection = selection;
    
    addSelectionChangedListener(e -> {
      if(withinEvent)
        return;
      
      T item = getItem();
      if(item == null)
        return;
      
      String text = getItemText(item);
      // Any item whose label starts with "-" acts as a separator, so choosing an entry such as "--
      // more --" snaps back to the previous pick.
      if(isSeparator(text)) {
        setSelection(prevSelection);
      }
      else {
        if(selectionListener != null) {
          // A null or false result vetoes the choice and restores prevSelection, while true makes
          // the item the new fallback.
          Boolean result = selectionListener.apply(item);
          if(result != null && result) {
            prevSelection = item;
          }
          else
            setSelection(prevSelection);
        }
        else
          prevSelection = item;
      }
    });
    
    setContentProvider(new ArrayContentProvider());
    setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return getItemText(element);
      }
    });
    
    getCombo().setLayoutData(Utils.newGridDataFillingHorizontal());

    this.items = Utils.initList(items);
    setInput(this.items);
    setSelection(selection);
  }
  
  private void setSelection(T selection) {
    withinEvent = true;
    try {
      prevSelection = selection;
      // With no selection given, the first item is chosen; on an empty list nothing is selected
      // but prevSelection becomes null.
      if(selection != null)
        setSelection(new StructuredSelection(selection));
      else if(!items.isEmpty())
        setSelection(new StructuredSelection(items.get(0)));
    }
    finally {
      withinEvent = false;
    }
  }
  
  public T getItem() {
    return (T) ((StructuredSelection)getSelection()).getFirstElement();
  }
  
  public RfeComboViewer<T> setSelectionListener(Function<T, Boolean> selectionListener) {
    this.selectionListener = selectionListener;
    return this;
  }

  public RfeComboViewer<T> setItems(List<T> items) {
    this.items = Utils.initList(items);
    setInput(this.items);
    // Reapplies the last accepted item, or the first item when there is none, without calling the
    // selection listener.
    setSelection(prevSelection);
    return this;
  }
  
  private String getItemText(Object element) {
    if(element == null)
      return "";
    
    if(element instanceof UILabelProvider) {
      String label = ((UILabelProvider)element).getUILabel();
      if(isSeparator(label)) {
        return SEPARATOR;
      }
      else {
        return label;
      }
    }
    else {
      return element.toString();
    }
  }
  
  private boolean isSeparator(String label) {
    if(label != null && label.startsWith("-")) {
      return true;
    }
    return false;
  }
}
