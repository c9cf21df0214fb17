/*
 * Uses NatTable's text cell editor for datagrid cells and inherits all its behaviour unchanged.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.edit.editor.TextCellEditor;

public class DatagridTextCellEditor extends TextCellEditor {

}
