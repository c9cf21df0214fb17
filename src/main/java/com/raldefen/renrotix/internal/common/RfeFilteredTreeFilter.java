/*
 * Pattern filter that, besides the matching done by PatternFilter, tints the tree background while
 * a pattern is active in light mode and keeps the tree's selection across pattern changes. It
 * works on the tree given through setTree, which must be set before the first setPattern call.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PatternFilter;

public class RfeFilteredTreeFilter extends PatternFilter {

    /**
     * Original background, captured the first time a non-blank pattern is applied and put back
     * when the pattern becomes blank.
     */
    private Color color;
    private Tree tree;

    @Override
    public void setPattern(String patternString) {
        // Captured before the pattern changes so it can be restored afterwards.
        TreeItem[] selection = getTree().getSelection();

        super.setPattern(patternString);

        // In dark mode the background is left unchanged.
        if (!Utils.isDarkMode()) {
            if (Dtils.isBlank(patternString)) {
                if (color != null) {
                    getTree().setBackground(color);
                }
            } else {
                if (color == null) {
                    color = getTree().getBackground();
                }
                getTree().setBackground(UIResources.getColorFilterBg());
            }
        }
        if (selection != null) {
            getTree().setSelection(selection);
            // With the filter cleared, the first selected item is scrolled into view, so an item
            // picked during a search stays visible in the full list.
            if (Dtils.isBlank(patternString)) {
                if (selection != null && selection.length > 0) {
                    getTree().showItem(selection[0]);
                }
            }
        }
    }

    public Tree getTree() {
        return tree;
    }

    /**
     * Returns this so the call can be chained.
     */
    public RfeFilteredTreeFilter setTree(Tree tree) {
        this.tree = tree;
        return this;
    }
}
