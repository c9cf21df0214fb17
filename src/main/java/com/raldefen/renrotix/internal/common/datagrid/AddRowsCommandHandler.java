package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.command.AbstractMultiRowCommand;
import org.eclipse.nebula.widgets.nattable.command.ILayerCommand;
import org.eclipse.nebula.widgets.nattable.command.ILayerCommandHandler;
import org.eclipse.nebula.widgets.nattable.coordinate.Range;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.layer.event.RowInsertEvent;

/**
 * Counterpart of DeleteRowsCommandHandler: after rows were added to the data, an AddRowsCommand
 * tells the layers above (selection, hide/show, viewport) where they went.
 */
public class AddRowsCommandHandler implements ILayerCommandHandler<AddRowsCommandHandler.AddRowsCommand> {

	/**
	 * Carries the positions of the rows that were added.
	 */
	public static class AddRowsCommand extends AbstractMultiRowCommand {

		public AddRowsCommand(ILayer layer, int... rowPositions) {
			super(layer, rowPositions);
		}

		protected AddRowsCommand(AddRowsCommand command) {
			super(command);
		}

		@Override
		public ILayerCommand cloneCommand() {
			return new AddRowsCommand(this);
		}
	}

	@Override
	public Class<AddRowsCommand> getCommandClass() {
		return AddRowsCommand.class;
	}

	@Override
	public boolean doCommand(ILayer targetLayer, AddRowsCommand command) {
		if (!command.convertToTargetLayer(targetLayer)) {
			return false;
		}
		targetLayer.fireLayerEvent(new RowInsertEvent(targetLayer,
				command.getRowPositions().stream().map(pos -> new Range(pos, pos + 1)).toArray(Range[]::new)));
		return true;
	}
}
