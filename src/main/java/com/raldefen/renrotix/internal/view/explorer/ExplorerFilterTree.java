/*
 * Filtered tree for the explorer whose refresh job is debounced by textChanged. When the filter
 * runs, it sets the pattern on the filter, collapses top-level nodes if the filter was widened,
 * and refreshes the viewer. It then expands matching branches inside a time budget tied to how
 * many rows fit on screen, and restores the selection and scroll position. Redraw is switched off
 * around the whole update and always switched back on in a finally block. Expansion skips nodes
 * whose children are not loaded and categories turned off in the explorer search settings.
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerFields;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObject;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerSearchSettings;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.progress.WorkbenchJob;

public class ExplorerFilterTree extends FilteredTree {

  /**
   * A soft maximum for the expansion time in the tree to ensure
   * responsiveness.
   */
  private static final long SOFT_MAX_EXPAND_TIME = 200;

  private PatternFilter patternFilter;

  /**
   * The filter string of the previous textChanged call, used to tell whether the new filter
   * narrows or widens the match.
   */
  private String previousFilterText;

  /**
   * True when the new filter extends the previous one; the expansion state is then kept, since the
   * matches can only shrink.
   */
  private boolean narrowingDown;

  private Job refreshJob;

  public ExplorerFilterTree(Composite parent, int treeStyle, PatternFilter patternFilter, boolean useNewLook) {
    super(parent, treeStyle, patternFilter, useNewLook);
    this.patternFilter = patternFilter;
    setQuickSelectionMode(true);
  }

  private boolean quickSelectionMode = true;

  protected void textChanged() {
    // Typing "acc" then "acco" counts as narrowing, while going from "acco" to "ac" does not and
    // causes a collapse. The first change, or a change away from the placeholder text, also counts
    // as narrowing.
    narrowingDown = (previousFilterText == null)
        || previousFilterText.equals(initialText)
        || getFilterString().startsWith(previousFilterText);
    previousFilterText = getFilterString();

    // cancel currently running job first, to prevent unnecessary redraw
    refreshJob.cancel();
    refreshJob.schedule(getRefreshJobDelay());
  }

  @Override
  public void setInitialText(String text) {
    // The argument is ignored and a fixed hint is always installed.
    super.setInitialText("type here to filter objects (at least 3 chars)");
  }

  @Override
  protected WorkbenchJob doCreateRefreshJob() {
    // Also stored in the refreshJob field, which textChanged uses to cancel and reschedule.
    refreshJob = new WorkbenchJob("Refresh Filter") {//$NON-NLS-1$
      private boolean quickSelectionMode = true;

      @Override
      public IStatus runInUIThread(IProgressMonitor monitor) {
        if (treeViewer.getControl().isDisposed()) {
          return Status.CANCEL_STATUS;
        }

        String text = getFilterString();
        if (text == null) {
          return Status.OK_STATUS;
        }
        
        TreeItem[] preSelection = treeViewer.getTree().getSelection();
        
        // When the text equals the placeholder hint, the pattern is cleared so every element
        // shows.
        boolean initial = (initialText != null && initialText.equals(text));
        ISelection savedSelection = null;
        String matchText = text;

        if (initial) {
          patternFilter.setPattern(null);
        } else if (matchText != null) {
          patternFilter.setPattern(matchText);
          // The selection is saved only when filtering, and reapplied in the finally block after
          // the refresh.
          savedSelection = treeViewer.getSelection();
        }

        // Redraw goes off before the refresh and expansion to avoid flicker. The finally block
        // turns it back on even when the job returns a cancel status or throws.
        Control redrawFalseControl = treeComposite != null ? treeComposite : treeViewer.getControl();
        try {
          redrawFalseControl.setRedraw(false);

          // Only top-level items are collapsed; their collapsed state hides everything below them.
          if (!narrowingDown) {
            // collapse all
            TreeItem[] is = treeViewer.getTree().getItems();
            for (TreeItem item : is) {
              if (item.getExpanded()) {
                treeViewer.setExpandedState(item.getData(), false);
              }
            }
          }

          // this is the magic line that will make the tree repopulate
          treeViewer.refresh(true);
          
          // After we refresh the tree, we need to expand matching items
          if (text.length() > 0 && !initial) {
            // enabled toolbar - there is text to clear
            // and the list is currently being filtered
            TreeItem[] items = getViewer().getTree().getItems();
            int treeHeight = getViewer().getTree().getBounds().height;
            // For example, a 400 px tree with 20 px rows gives 20 visible items. Those are
            // expanded regardless of time, and later items only until 200 ms after this point.
            int numVisibleItems = treeHeight / getViewer().getTree().getItemHeight();
            long stopTime = SOFT_MAX_EXPAND_TIME + System.currentTimeMillis();
            boolean cancel = false;
            if (items.length > 0) {
              // The count is wrapped in a one-element array so every recursive call decrements the
              // same counter.
              if (recursiveExpand(items, monitor, stopTime, new int[] {numVisibleItems})) {
                cancel = true;
              }
            }
            updateToolbar(true);
            // The cancel status is returned only after the toolbar is updated, and the finally
            // block still restores the selection and redraw.
            if (cancel) {
              return Status.CANCEL_STATUS;
            }
          } else {
            updateToolbar(false);
          }

        } finally {
          TreeItem[] items = getViewer().getTree().getItems();
          if (items.length > 0) {
            // With no selection, the view is scrolled back to the first item.
            if (getViewer().getTree().getSelectionCount() == 0) {
              treeViewer.getTree().setTopItem(items[0]);
            }
          }
          // Refers explicitly to the outer class's quick-selection flag, the one
          // setQuickSelectionMode changes.
          if (ExplorerFilterTree.this.quickSelectionMode) {
            updateTreeSelection(false);
          }
          if (savedSelection != null) {
            treeViewer.setSelection(savedSelection);
            // side-effect of calling setSelection is 
            // to make the top item partially visible
            TreeItem[] selItems = treeViewer.getTree().getSelection();
            if (selItems != null && selItems.length > 0) {
              treeViewer.getTree().setTopItem(selItems[0]);
            }
          }
          redrawFalseControl.setRedraw(true);
        }

        return Status.OK_STATUS;
      }

      /**
       * @param itemsToExpand tree items to expand
       * @param monitor the progress monitor to consider.
       * @param cancelTime time in millis that this pass should try to expand the tree entries.
       * @param numItemsLeft a mutable integer structure that keeps track of the number of items left
       *      that we visible in the tree.
       * @return whether the expansion was canceled
       */
      private boolean recursiveExpand(TreeItem[] itemsToExpand, IProgressMonitor monitor, long cancelTime, int[] numItemsLeft) {
        boolean canceled = false;
        for (int i = 0; !canceled && i < itemsToExpand.length; i++) {
          TreeItem item = itemsToExpand[i];
          // The value is compared before it is decremented, so a starting count of 20 marks 21
          // items as visible.
          boolean visible = numItemsLeft[0]-- >= 0;
          // only expand visible items, or others while time is left
          if (monitor.isCanceled() || (!visible && System.currentTimeMillis() > cancelTime)) {
            canceled = true;
          } else {
            Object itemData = item.getData();
            if (itemData != null) {
            	boolean expand = true;
            	
            	ExplorerSearchSettings settings = Preferences.getExplorerSearchSettings();
            	
            	// Connections expand only when connected, and objects only when their children are
            	// already present, so expansion never starts a lazy fetch. Parent and child
            	// relationship nodes are never expanded.
            	if (itemData instanceof ExplorerConnection) {
            		expand = ((ExplorerConnection) itemData).getConnection().isConnected();
            	}
            	else if (itemData instanceof ExplorerObject) {
            		expand = ((ExplorerObject) itemData).getChildrenWithoutCheck() != null ? true : false;
            	}
            	else if ((itemData instanceof ExplorerParentField) || (itemData instanceof ExplorerChildField)) {
            		expand = false;
            	}
            	
            	// Field groups are not expanded when field search is disabled in the preferences.
            	if ((itemData instanceof ExplorerFields)  && !settings.isSearchFields()) {
            		expand = false;
            	}
            	
            	if (((itemData instanceof ExplorerParentField) || (itemData instanceof ExplorerChildField)) && !settings.isSearchRels()) {
            		expand = false;
            	}
            	
            	if (expand) {
              if (!item.getExpanded()) {
                treeViewer.setExpandedState(itemData, true);
              }
              // Recurses into the item's existing child items, sharing the time limit and the
              // visible-item counter.
              TreeItem[] children = item.getItems();
              if (itemsToExpand.length > 0) {
                canceled = recursiveExpand(children, monitor, cancelTime, numItemsLeft);
              }
            	}
            }
          }
        }
        return canceled;
      }

    };
    // Marked as a system job, so it does not appear in the progress UI.
    refreshJob.setSystem(true);
    return (WorkbenchJob) refreshJob;
  }

  public void setQuickSelectionMode(boolean enabled) {
    this.quickSelectionMode = enabled;
  }

  /**
   * Re-runs the filter with the current text; a blank filter is left alone.
   */
  public void updateSelections() {
    String filter = getFilterString();
    if (Dtils.isBlank(filter)) {
      return;
    }
    
    textChanged();
    
  }
}
