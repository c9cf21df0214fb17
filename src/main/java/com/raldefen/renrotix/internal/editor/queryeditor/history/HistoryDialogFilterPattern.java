/*
 * Keeps its own copy of the filter pattern so that word matching is a plain, case-sensitive
 * substring test.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.history;

import org.eclipse.ui.dialogs.PatternFilter;

public class HistoryDialogFilterPattern extends PatternFilter {
  private String patternString;

  @Override
  public void setPattern(String patternString) {
    this.patternString = patternString;
    super.setPattern(patternString);
  }

  /**
   * Matches when the pattern appears anywhere in the text, so setPattern must have been called
   * first.
   */
  protected boolean wordMatches(String text) {
    if (text.indexOf(patternString) >= 0)
      return true;
    else
      return false;
  }

}
