/*
 * Editor input for one data copy run: it supplies the title and builds the status widget for that
 * run.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input showing the per-object status of one data copy run. Asking again for the same run
 * activates its editor.
 */
public class DataCopyStatusWidgetInput extends WidgetedEditorInput {

	private DataloadRun run;

	public DataCopyStatusWidgetInput(DataloadRun run) {
		this.run = run;
	}

	@Override
	public String getName() {
		// With dataload "Accounts" and run number 3, the title is "Data Copy Status - Accounts
		// #3". Without a dataload, the middle part is dropped.
		return "Data Copy Status" + (run.getDataload() == null ? "" : " - " + run.getDataload().getName()) + " #" + run.getRun_num();
	}

	@Override
	public Control createWidget(Composite parent) {
		return new DataCopyStatusWidget(parent, run);
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the run id, so two inputs for the same run match even when
		// they hold different run objects.
		return Objects.hashCode(run.getId());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DataCopyStatusWidgetInput && Objects.equals(run.getId(), ((DataCopyStatusWidgetInput) obj).run.getId());
	}
}
