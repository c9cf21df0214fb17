/*
 * Decides which explorer nodes stay visible while the filter tree is filtered. Connections show
 * only when connected, and any pattern shorter than 3 characters shows every other node. With a
 * longer pattern, fields, relationships and metadata are hidden when their category is turned off
 * in the search settings. Those settings are reloaded from the preferences on each setPattern.
 * Nodes that can search inside defer to RfeFilteredTreeFilter; all others are matched by the
 * Searcher against their search key.
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeFilteredTreeFilter;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObject;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerSearchSettings;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import org.eclipse.jface.viewers.Viewer;

public class ExplorerFilterer extends RfeFilteredTreeFilter {

  private String patternString;
  /**
   * Holds defaults until the first setPattern replaces it with the stored preferences.
   */
  private ExplorerSearchSettings settings = new ExplorerSearchSettings();
  private ExplorerView explorerView;
  private Searcher searcher = new Searcher(false);

  public ExplorerFilterer(ExplorerView explorerView) {
    this.explorerView = explorerView;
  }

  @Override
  public void setPattern(String patternString) {
    // The lower-cased copy is used only for the length checks. The Searcher receives the argument
    // unchanged, including a null.
    this.patternString = Dtils.isBlank(patternString) ? "" : patternString.toLowerCase();
    this.searcher.setQuery(patternString);

    // Reloaded on every pattern change, so preference edits take effect at the next filter run.
    this.settings = Preferences.getExplorerSearchSettings();
    super.setPattern(patternString);
  }

  @Override
  public boolean isElementSelectable(Object element) {
    if ((element instanceof ExplorerField) && !settings.isSearchFields()) {
      return false;
    }

    if (((element instanceof ExplorerParentField) || (element instanceof ExplorerChildField))
        && !settings.isSearchRels()) {
      return false;
    }

    return true;
  }

  @Override
  public boolean isElementVisible(Viewer viewer, Object element) {
    if (element instanceof ExplorerConnection) { // hide connections that
                                                 // are not connected
      return ((ExplorerConnection) element).getConnection().isConnected();
    }

    // The connection check above runs first, so with a 2-character pattern like "ab" every node
    // except disconnected connections is visible.
    if (patternString.length() < 3) {
      return true;
    }

    // even though field is matching, don't show field if it is disabled in settings
    if ((element instanceof ExplorerField) && !settings.isSearchFields()) {
      return false;
    }

    // even though parent/child rel is matching, don't show if it is disabled in settings
    if ((element instanceof ExplorerParentField || element instanceof ExplorerChildField)
        && !settings.isSearchRels()) {
      return false;
    }

    if ((element instanceof ExplorerMetadataBase) && !settings.isSearchMetadata()) {
      return false;
    }

    // Nodes that can search inside let the superclass decide; the rest are matched on their own
    // search key only.
    boolean searchInside = ((ExplorerBase) element).canSearchInside();
    if (!searchInside) {
      return isTextMatches(element);
    } else {
      return super.isElementVisible(viewer, element);
    }
  }

  /**
   * Climbs two levels from a field or relationship node to its object, casting that grandparent to
   * ExplorerObject. It then collapses the object and each of its children to depth 5.
   */
  private void collapseToObject(Object element) {
    ExplorerObject toClose = null;

    if (element instanceof ExplorerField) {
      toClose = (ExplorerObject) ((ExplorerField) element).getParent().getParent();
    }

    if (element instanceof ExplorerParentField) {
      toClose = (ExplorerObject) ((ExplorerParentField) element).getParent().getParent();
    }

    if (element instanceof ExplorerChildField) {
      toClose = (ExplorerObject) ((ExplorerChildField) element).getParent().getParent();
    }

    if (toClose != null) {
      explorerView.getViewer().collapseToLevel(toClose, 5);
      toClose.getChildren().forEach(obj -> explorerView.getViewer().collapseToLevel(obj, 5));
    }

  }

  private boolean isTextMatches(Object element) {
    if (element == null) {
      return false;
    }

    // Short patterns count as no match here, while isElementVisible shows every node for them
    // instead.
    if ((patternString == null) || (patternString.length() < 3)) {
      return false;
    }

    // Get only connected connections
    if (element instanceof ExplorerConnection) {
      if (!((ExplorerConnection) element).getConnection().isConnected()) {
        return false;
      }
    }

    String textToSearchFor = ((ExplorerBase) element).getSearchKey();

    boolean result = false;
    // A node without a search key never matches.
    if (textToSearchFor != null) {
      result = searcher.isMatches(textToSearchFor);
    }
    return result;
  }

  @Override
  protected boolean isLeafMatch(Viewer viewer, Object element) {
    // even though field is matching, don't show field if it is disabled in settings
    if ((element instanceof ExplorerField) && !settings.isSearchFields()) {
      return true;
    }

    // even though parent/child rel is matching, don't show if it is disabled in settings
    if ((element instanceof ExplorerParentField || element instanceof ExplorerChildField)
        && !settings.isSearchRels()) {
      return true;
    }

    return isTextMatches(element);
  }
}
