/*
 * Shows a property page on a project where the metadata source path is viewed and edited.
 * createContents adapts the selected element to a resource and, for a project, fills a two-column
 * composite with a label, a text box preloaded from the project service, and a wrapped
 * description. performOk writes the text back. When the element does not adapt to a resource, the
 * page stays empty and performOk saves nothing, because the text field is never created.
 */
package com.raldefen.renrotix.ui.sourceconnection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.ProjectService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class RenrotixSourceConnectionPropertyPage extends PropertyPage
	implements IWorkbenchPropertyPage {

	private IProject project;
	private Text txtMetadataPath;

	public RenrotixSourceConnectionPropertyPage() {
		super();
	}

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		parent.setLayoutData(Utils.newGridDataFilling());
		
		// A null result here means the element has no resource, and the check below then returns
		// an empty composite.
		project = (IProject) getElement().getAdapter(IResource.class);
		
		RfeMarginComposite comp = new RfeMarginComposite(parent, SWT.NONE, 2);
		if(project == null) {
			return comp;
		}
		
		Label label = new Label(comp, SWT.NONE);
		label.setText("Metadata Source Path");
	
		txtMetadataPath = new Text(comp, SWT.BORDER);
		// A missing stored path is shown as an empty string, so the text box is always given a
		// string.
		txtMetadataPath.setText(Dtils.emptyIfNull(ProjectService.instance.getMetadataPath(project)));
		txtMetadataPath.setLayoutData(Utils.newGridDataFillingHorizontal());
		
		// The empty label fills the first column, which places the description under the text box
		// in the second.
		new Label(comp, SWT.NONE);
		Label labelDesc = new Label(comp, SWT.WRAP);
		labelDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		labelDesc.setText("Path with in this Source Connection that points to Metadata source.\nThis path should contain metadata folders like classes, pages etc.,");
		
		return comp;
	}
	

	@Override
	public boolean performOk() {
		if(txtMetadataPath != null) {
			// Empty text becomes null before saving, so clearing the box stores no path rather
			// than an empty one.
			Utils.runInErrorGuard(() -> ProjectService.instance.setMetadataPath(project, Dtils.nullIfEmpty(txtMetadataPath.getText())));
		}
		return super.performOk();
	}
}
