/*
 * Names the two Excel write modes, replace_file and add_sheet.
 */
package com.raldefen.renrotix.internal.export;

public enum ExcelMode {
 replace_file , add_sheet;
}
