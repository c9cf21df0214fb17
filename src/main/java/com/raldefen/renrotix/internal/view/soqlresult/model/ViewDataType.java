/*
 * Enumerates four kinds of view data, with the constant names used exactly as written.
 */
package com.raldefen.renrotix.internal.view.soqlresult.model;

public enum ViewDataType {
    preview_records,
    preview_soql,
    saved_script,
    list_view,
}
