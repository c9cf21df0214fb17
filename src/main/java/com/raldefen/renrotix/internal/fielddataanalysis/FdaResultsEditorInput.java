/*
 * Wraps one analysis run as an editor input. The constructor resolves the run's connection and
 * builds a title from its job, and createWidget later builds the results widget for that same run.
 */
package com.raldefen.renrotix.internal.fielddataanalysis;

import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input that shows the results of one field data analysis run; each run gets its own
 * editor.
 */
public class FdaResultsEditorInput extends WidgetedConnectionEditorInput {

	private FdaRun run;

	public FdaResultsEditorInput(FdaRun run) {
		// title must be static because it is called in the super(...) argument, before any
		// instance exists. When the job lookup returns null, the title is just "Field Analysis".
		super(ConnectionService.INSTANCE.getConnectionById(run.getConnId()), title(run));
		this.run = run;
	}

	private static String title(FdaRun run) {
		FdaJob job = FdaService.INSTANCE.getJob(run.getJobId());
		return "Field Analysis" + (job == null ? "" : " [" + job.getName() + "]");
	}

	@Override
	protected String getUniqueId() {
		// Appending ":" and the run id gives every run a distinct id.
		return super.getUniqueId() + ":" + run.getId();
	}

	@Override
	public Control createWidget(Composite parent) {
		return new FdaResultWidget(parent, run);
	}
}
