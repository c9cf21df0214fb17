/*
 * Displays the results of one DeploymentRun in three tabs: components, tests and coverage, each
 * widget built from the same run. It has a single Close button.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DeploymentRunDialog extends RfeTitleAreaDialog {

	private DeploymentRun run;

	public DeploymentRunDialog(Shell parentShell, DeploymentRun run) {
		super(parentShell, "DeploymentRunDialog", true, true);
		this.run = run;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The title names the deployment the run belongs to.
		setTitle("Deployment Run Details - " + run.getDeployment().getName());

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new RfeMarginComposite(area, SWT.NONE);

		RfeTabFolder tabs = new RfeTabFolder(container);

		tabs.addTab("Components", "icons2/getterInXml.png;icons2/getterInXml_dark.png",
				new DeployResultComponentsWidget(tabs, run));

		tabs.addTab("Tests", "icons2/as.png", new DeployResultTestsWidget(tabs, run));
	
		tabs.addTab("Coverage", "det_pane_under.gif", new DeployResultCoveragesWidget(tabs, run));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close uses the OK id, so pressing it goes through the standard OK handling, which closes
		// the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Starting size, wider than the edit dialogs to fit the result tables.
		return new Point(850, 600);
	}

}
