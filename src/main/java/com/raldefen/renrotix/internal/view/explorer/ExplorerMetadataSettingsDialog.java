/*
 * Modal settings dialog that edits a MetadataFilters in place. createDialogArea lays out an
 * "include from" section, an optional meta-xml row and a metadata-type picker, then copies the
 * filter values into those controls. When OK is pressed, okPressed copies the control values back
 * into the same object before the dialog closes, and callers read the result through getFilters.
 * Cancel skips that copy, so the object keeps whatever values it held when the dialog opened.
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.viewers.ExplorerMetadataSettingsMetadataTypesWidget;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExplorerMetadataSettingsDialog extends RfeTitleAreaDialog {
	/**
	 * The object that okPressed writes to and getFilters returns; the caller gets back the same
	 * instance, not a copy.
	 */
	private MetadataFilters filters;
	private Text txtNamespaces;
	private Button chkIncludeMetaXmls;
	private Button chkIncludeOrgLocal;
	private Button chkNamespaces;
	private ExplorerMetadataSettingsMetadataTypesWidget metadataWidget;
	/**
	 * Decides whether the meta-xml checkbox is built; when false, chkIncludeMetaXmls stays null,
	 * so every use of it checks this flag first.
	 */
	private boolean showIncludeMetaXmls;
	private boolean showParentTypesOnly;
	
	public ExplorerMetadataSettingsDialog(Shell parentShell, 
			boolean showIncludeMetaXmls, boolean showParentTypesOnly, MetadataFilters settings) {
		super(parentShell, "ExplorerMetadataSettingsDialog", true);
		this.showIncludeMetaXmls = showIncludeMetaXmls;
		this.showParentTypesOnly = showParentTypesOnly;
		// Dtils.firstNotNull chooses between the caller's settings and a freshly built
		// MetadataFilters, which is the object this dialog edits.
		this.filters = Dtils.firstNotNull(settings, new MetadataFilters());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Explorer Metadata Settings");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// The two-column grid puts captions in the left column and controls in the right one;
		// empty Labels fill cells so that rows stay aligned.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblNamespaces = new Label(container, SWT.NONE);
		lblNamespaces.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblNamespaces.setText("Include Components From");

		Composite compIncludeFrom = new Composite(container, SWT.NONE);
		compIncludeFrom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		compIncludeFrom.setLayout(new GridLayout(2, false));

		chkIncludeOrgLocal = new Button(compIncludeFrom, SWT.CHECK);
		chkIncludeOrgLocal.setText("Org Local");
		// This default is overwritten by syncModelToUi once all controls exist.
		chkIncludeOrgLocal.setSelection(true);
		// Blank filler for the second column of compIncludeFrom, so that the Managed Packages
		// checkbox and its text field start together on the next row.
		new Label(compIncludeFrom, SWT.NONE);

		chkNamespaces = new Button(compIncludeFrom, SWT.CHECK);
		chkNamespaces.setText("Managed Packages");
		
		txtNamespaces = new Text(compIncludeFrom, SWT.BORDER);
		txtNamespaces.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Leaves the left cell empty so the help text sits under the controls column.
		new Label(container, SWT.NONE);
		Label lblSpecifiesTypeOf = new Label(container, SWT.WRAP);
		lblSpecifiesTypeOf.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblSpecifiesTypeOf.setText("Specifies type of Metadata files to be included. If both are uncheced, "
				+ "then it will be defaulted to Org Local."
				+ "\n\n"
				+ "If Managed Packages is checked, you can short list which Managed Packages by listing comma separated list of names. If that list is blank, then all Managed Packages components will be included.");
				

		// The meta-xml row is built only when requested; the sync methods use the same flag to
		// avoid touching the checkbox when it was never created.
		if (this.showIncludeMetaXmls) {
			Label lblIncludemetaxmls = new Label(container, SWT.NONE);
			lblIncludemetaxmls.setText("Show Meta Xmls");
			chkIncludeMetaXmls = new Button(container, SWT.CHECK);
			new Label(container, SWT.NONE);
			Label lblIfCheckedThen = new Label(container, SWT.WRAP);
			lblIfCheckedThen.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			lblIfCheckedThen.setText("If checked, then -meta.xml files will be shown. If not shown, you can always right click on a resource and select Open Meta Xml");
		}		
		Label lblShowMetadataTypes = new Label(container, SWT.NONE);
		lblShowMetadataTypes.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblShowMetadataTypes.setText("Show Metadata Types");
		
		// The widget is seeded with the filter's current types and may be limited to parent types
		// only, depending on the constructor flag.
		metadataWidget = new ExplorerMetadataSettingsMetadataTypesWidget(container, 
				this.showParentTypesOnly, this.filters.getMetadataTypes());
		
		// This must run after every control above has been built, because it writes into all of
		// them.
		syncModelToUi();
		
		return area;
	}

	private void syncModelToUi() {
		chkIncludeOrgLocal.setSelection(filters.isShowOrgLocal());
		chkNamespaces.setSelection(filters.isShowNamespaced());
		// The namespace list is shown as one comma-separated string, and syncUiToModel parses it
		// back with Dtils.fromCsv.
		txtNamespaces.setText(Dtils.toCsv(filters.getNamespaces()));
		
		if (showIncludeMetaXmls) {
			chkIncludeMetaXmls.setSelection(filters.isShowMetaXmls());
		}
	}
	
	private void syncUiToModel() {
		this.filters.setNamespaces(Dtils.fromCsv(this.txtNamespaces.getText()));
		this.filters.setShowNamespaced(this.chkNamespaces.getSelection());
		this.filters.setShowOrgLocal(this.chkIncludeOrgLocal.getSelection());
		// If no types are selected, the defaults of a new MetadataFilters are used instead, so
		// pressing OK never leaves the filter with an empty type list.
		this.filters.setMetadataTypes(metadataWidget.getSelectedTypes());
		if (this.filters.getMetadataTypes().isEmpty()) {
			this.filters.setMetadataTypes(new MetadataFilters().getMetadataTypes());
		}
		if (showIncludeMetaXmls) {
			this.filters.setShowMetaXmls(chkIncludeMetaXmls.getSelection());
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// The initial dialog size is 1000 by 800 pixels.
		return new Point(1000, 800);
	}

	public MetadataFilters getFilters() {
		return filters;
	}
	
	@Override
	protected void okPressed() {
		// The controls must be read before super.okPressed, because the JFace implementation
		// closes the dialog and disposes its widgets.
		syncUiToModel();
		
		super.okPressed();
	}
}
