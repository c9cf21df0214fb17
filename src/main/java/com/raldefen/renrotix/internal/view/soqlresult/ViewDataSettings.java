package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.ui.preferences.model.FieldsFilterType;

/**
 * Used by context menus to pass ViewData setting to form
 *
 */
public class ViewDataSettings {
  public int previewLimit;
  /**
   * Previews exclude system fields unless a caller changes this.
   */
  public FieldsFilterType previewFieldsType = FieldsFilterType.all_except_system;
  public boolean includeDeletedRecords;
}
