/*
 * Carries a set of rows through the NatTable layer stack so that DeleteRowsCommandHandler can fire
 * a row delete event for them.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.nebula.widgets.nattable.command.AbstractMultiRowCommand;
import org.eclipse.nebula.widgets.nattable.command.ILayerCommand;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;

public class DeleteRowsCommand extends AbstractMultiRowCommand {

    public DeleteRowsCommand(ILayer layer, List<Integer> rowIndices) {
        // The Integer list is unboxed into the int array the superclass needs; a null element
        // makes toPrimitive throw.
        super(layer, ArrayUtils.toPrimitive(rowIndices.toArray(new Integer[rowIndices.size()])));
    }

    protected DeleteRowsCommand(DeleteRowsCommand command) {
        super(command);
    }

    @Override
    public ILayerCommand cloneCommand() {
        // The copy constructor gives each layer its own copy of the command to convert.
        return new DeleteRowsCommand(this);
    }
}
