/*
 * Command that names one row position to show and is passed down the NatTable layer stack. The
 * copy constructor lets cloneCommand give each layer its own copy.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.command.AbstractRowCommand;
import org.eclipse.nebula.widgets.nattable.command.ILayerCommand;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;

public class RowShowCommand extends AbstractRowCommand {

	public RowShowCommand(ILayer layer, int rowPosition) {
		super(layer, rowPosition);
	}

	protected RowShowCommand(RowShowCommand command) {
		super(command);
	}

	@Override
	public ILayerCommand cloneCommand() {
		return new RowShowCommand(this);
	}

}
