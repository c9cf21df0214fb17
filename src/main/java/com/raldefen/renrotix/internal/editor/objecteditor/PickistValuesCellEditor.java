/*
 * NatTable cell editor that edits a PicklistEditModel in a PicklistEditDialog. open shows the
 * dialog. On OK it takes the dialog's model and commits it without moving the selection. Every
 * other result ends as CANCEL. createDialogInstance clears the closed flag, and open sets it once
 * the dialog has finished.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.nattable.edit.gui.AbstractDialogCellEditor;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;

public class PickistValuesCellEditor extends AbstractDialogCellEditor {
    private PicklistEditModel model;
    private boolean closed = false;

    public PickistValuesCellEditor() {
        super();
    }

    @Override
    public int open() {
        // With no dialog instance it cancels right away and leaves the closed flag as it was.
        if (getDialogInstance() == null)
            return Window.CANCEL;

        if (getDialogInstance().open() != Window.OK) {
            closed = true;
            return Window.CANCEL;
        }
        model = getDialogInstance().getModel();

        if (model == null) {
            closed = true;
            return Window.CANCEL;
        }

        // commit the edited model without moving the selection
        commit(SelectionLayer.MoveDirectionEnum.NONE);
        closed = true;
        return Window.OK;
    }

    @Override
    public PicklistEditDialog createDialogInstance() {
        closed = false;
        // The dialog starts with a null model, so it holds a fresh empty model until
        // setEditorValue hands it the cell's model.
        return new PicklistEditDialog(parent.getShell(), null);
    }

    @Override
    public PicklistEditDialog getDialogInstance() {
        return (PicklistEditDialog) this.dialog;
    }

    @Override
    public Object getEditorValue() {
        // commit reads this value, so after OK it is the model returned by the dialog.
        return model;
    }

    @Override
    public void setEditorValue(Object value) {
        System.out.println("Setting editor value " + value);
        model = (PicklistEditModel) value;

        if (getDialogInstance() != null) {
            getDialogInstance().setModel((PicklistEditModel) value);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
