/*
 * Lists which cells an operation targets, or whether it appends or removes.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

public enum SetCellsTarget {
  selected_all, selected_blanks, selected_nonblanks, append, remove
}
