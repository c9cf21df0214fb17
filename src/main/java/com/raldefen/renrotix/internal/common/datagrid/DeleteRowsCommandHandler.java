/*
 * Handles DeleteRowsCommand on a layer by converting its rows to that layer's positions and firing
 * one RowDeleteEvent. It removes no data itself; it only tells listeners that those rows are gone.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.command.ILayerCommandHandler;
import org.eclipse.nebula.widgets.nattable.coordinate.Range;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.event.RowDeleteEvent;

public class DeleteRowsCommandHandler implements ILayerCommandHandler<DeleteRowsCommand> {

    @Override
    public Class<DeleteRowsCommand> getCommandClass() {
        return DeleteRowsCommand.class;
    }

    @Override
    public boolean doCommand(ILayer targetLayer, DeleteRowsCommand command) {
        // If conversion fails, the handler returns false, so the command is not consumed by this
        // layer.
        if (command.convertToTargetLayer(targetLayer)) {
            // Each position becomes its own one-row range, so positions 2 and 5 give ranges [2,3)
            // and [5,6).
            targetLayer.fireLayerEvent(new RowDeleteEvent(targetLayer,
                    command.getRowPositions()
                    .stream()
                    .map(pos -> new Range(pos, pos+1))
                    .toArray(Range[]::new)));
            return true;
        } else {
            return false;
        }
    }
}
