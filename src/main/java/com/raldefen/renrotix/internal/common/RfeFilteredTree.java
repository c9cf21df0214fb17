/*
 * Filtered tree that pairs an RfeFilteredTreeFilter with RfeFilteredTreeOptions and replaces the
 * stock refresh job. Each run of the job sets the typed pattern on the filter, or clears it when
 * the box still shows the placeholder. It then collapses expanded top-level items, refreshes the
 * viewer and expands matching branches depth-first. Expansion is bounded by the number of rows the
 * tree can show plus a time budget, and the options can veto expanding a given element. Redraw is
 * switched off around the whole update and restored in a finally block.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.progress.WorkbenchJob;

public class RfeFilteredTree extends FilteredTree {
    /**
     * Milliseconds of expansion allowed after the visible-row quota is spent; rows within the
     * quota expand regardless of time.
     */
    private static final long SOFT_MAX_EXPAND_TIME = 200;

    private PatternFilter patternFilter;
    private Job refreshJob;
    private boolean narrowingDown;
    private RfeFilteredTreeOptions options;

    public RfeFilteredTree(Composite parent, RfeFilteredTreeOptions options, int treeStyle, RfeFilteredTreeFilter filter, boolean useNewLook) {
        // options and patternFilter are assigned only after the super constructor returns, so any
        // code it calls back into sees them as null.
        super(parent, treeStyle, filter, useNewLook, true);
        this.options = options;

        this.patternFilter = filter;
        // The filter uses the tree to keep selection and background across pattern changes, and
        // the tree exists only once the super constructor has created the viewer.
        filter.setTree(getViewer().getTree());
    }

    @Override
    protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
        // Plain delegation, kept as the hook that RfeCheckedFilteredTree overrides to supply a
        // checkbox viewer.
        return super.doCreateTreeViewer(parent, style);
    }

    @Override
    public void setInitialText(String text) {
        // The argument is ignored; the null check covers calls made while options is still
        // unassigned, in which case the default wording is used.
        super.setInitialText(Dtils.firstNotBlank(options == null ? null : options.getFilterPlaceholder(), "type here to filter items"));
    }

    // refresh job that uses this class's own pattern filter and expand options
    protected WorkbenchJob doCreateRefreshJob() {
        // A new job object is built on each call and kept in refreshJob; FilteredTree schedules it
        // when the filter text changes.
        refreshJob = new WorkbenchJob("Refresh Filter") {//$NON-NLS-1$
            private boolean quickSelectionMode;

            public IStatus runInUIThread(IProgressMonitor monitor) {
                // The job can run after the tree is gone, for example when the dialog closed
                // during the scheduling delay.
                if (treeViewer.getControl().isDisposed()) {
                    return Status.CANCEL_STATUS;
                }

                // getFilterString yields null when there is no filter text control, so there is
                // nothing to apply.
                String text = getFilterString();
                if (text == null) {
                    return Status.OK_STATUS;
                }

                // Text equal to the placeholder means nothing was typed, so the pattern is cleared
                // and every item passes.
                boolean initial = initialText != null && initialText.equals(text);
                if (initial) {
                    patternFilter.setPattern(null);
                } else if (text != null) {
                    patternFilter.setPattern(text);
                }

                // Redraw is suspended on the enclosing tree composite when there is one, otherwise
                // on the tree itself; the finally block re-enables it on the same control.
                Control redrawFalseControl = treeComposite != null ? treeComposite : treeViewer.getControl();
                try {
                    // don't want any expand/collapse activity
                    redrawFalseControl.setRedraw(false);
                    // Unless narrowingDown is set, every expanded top-level item is collapsed, so
                    // expansion after the refresh starts from a collapsed tree.
                    if (!narrowingDown) {
                        // collapse all
                        TreeItem[] is = treeViewer.getTree().getItems();
                        for (TreeItem item : is) {
                            if (item.getExpanded()) {
                                treeViewer.setExpandedState(item.getData(), false);
                            }
                        }
                    }
                    // Re-applies the filter and refreshes labels before any items are expanded.
                    treeViewer.refresh(true);

                    if (text.length() > 0 && !initial) {
                        // enabled toolbar - there is text to clear
                        // and search on
                        TreeItem[] items = getViewer().getTree().getItems();
                        // do not expand beyond the number of elements
                        // selected in
                        // quick select mode: performance
                        int treeHeight = getViewer().getTree().getBounds().height;
                        // Rough count of rows the tree can show; for example, a 400 px height with
                        // 20 px rows gives 20, which seeds the shared counter for recursiveExpand.
                        int numVisibleItems = treeHeight / getViewer().getTree().getItemHeight();
                        // in any case, we will not wait any longer than
                        // the
                        // soft expansion limit
                        long stopTime = SOFT_MAX_EXPAND_TIME + System.currentTimeMillis();

                        boolean cancel = false;
                        // recursiveExpand returns true when it stopped early; the toolbar is still
                        // updated before the job reports CANCEL_STATUS.
                        if (items.length > 0) {
                            if (recursiveExpand(items, monitor, stopTime, new int[] { numVisibleItems })) {
                            	cancel = true;
                            }
                        }
                        updateToolbar(true);
                        
                        if(cancel) {
                        	return Status.CANCEL_STATUS;
                        }

                    } else {
                        // disabled toolbar - since there is no text to
                        // clear
                        updateToolbar(false);
                    }
                } finally {
                    // Runs on every path, including the early CANCEL_STATUS return.
                    TreeItem[] items = getViewer().getTree().getItems();
                    if (items.length > 0 && getViewer().getTree().getSelectionCount() == 0) {
                        // pretend we selected the first item - showing
                        // its
                        // children if necessary
                        treeViewer.getTree().setTopItem(items[0]);
                    }
                    
                    // in quick select mode,always select the first item
                    if (quickSelectionMode) {
                        updateTreeSelection(false);
                    }
                    // Re-enabled last, so the collapse, refresh, expansion and scrolling appear as
                    // one repaint.
                    redrawFalseControl.setRedraw(true);
                }
                return Status.OK_STATUS;
            }

            // Expands depth-first, sharing one counter across all levels through the one-element
            // array. The post-decrement compares the old value, so a count of 20 lets 21 items
            // expand regardless of time; later items expand only while the clock is at or before
            // cancelTime. Returns true once an item is refused or the monitor is canceled, which
            // stops the loop here and in every caller.
            private boolean recursiveExpand(TreeItem[] items, IProgressMonitor monitor, long cancelTime, int[] numItemsLeft) {
                boolean canceled = false;
                for (int i = 0; !canceled && i < items.length; i++) {
                    TreeItem item = items[i];
                    boolean visible = numItemsLeft[0]-- >= 0;
                    if (!monitor.isCanceled() && (visible || System.currentTimeMillis() <= cancelTime)) {
                        Object itemData = item.getData();
                        // Items without data are skipped, but they have already used up one count
                        // of the quota.
                        if (itemData != null) {
                        	boolean expand = true;
                        	// options must be non-null here. With no calculator every item
                        	// expands; a calculator returning false keeps that element collapsed
                        	// and leaves its subtree unvisited.
                        	if(options.getSearchExpandCalculator() != null) {
                        		 expand = options.getSearchExpandCalculator().apply(itemData);
                        	}
                        	
                        	if(expand) {
		                            if (!item.getExpanded()) {
		                                treeViewer.setExpandedState(itemData, true);
		                            }
		                            // Children are read after expanding, so items created by the
		                            // expansion are visited too.
		                            TreeItem[] children = item.getItems();
		                            if (items.length > 0) {
		                                canceled = recursiveExpand(children, monitor, cancelTime, numItemsLeft);
		                            }
                        	}
                        }
                    } else {
                        // Reached when the monitor is canceled, or when the quota is spent and the
                        // time budget has passed.
                        canceled = true;
                    }
                }
                return canceled;
            }
        };
        // System jobs are not shown in the progress UI.
        refreshJob.setSystem(true);
        return (WorkbenchJob) refreshJob;
    }
}
