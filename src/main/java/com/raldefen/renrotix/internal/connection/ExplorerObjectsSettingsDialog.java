/*
 * Edits an ExplorerObjectFilters in place: which object types appear in the Explorer, and the
 * comma-separated strings whose matching objects are included or excluded. createDialogArea fills
 * the widgets from the filters, and okPressed writes them back only when OK is pressed, so Cancel
 * leaves the filters untouched. getObjectFilters returns the same instance the caller passed in.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObjectFilters;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExplorerObjectsSettingsDialog extends RfeTitleAreaDialog {

	/**
	 * Every ObjectType, ordered by UI label ignoring case, offered as the choices in the types
	 * list.
	 */
	private static final List<ObjectType> OBJECT_TYPES = Arrays
			.asList(ObjectType.values()).stream()
			.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
			.collect(Collectors.toList());

	private ExplorerObjectFilters objectFilters; 


	private ListSelectionWidget<ObjectType> objectTypesWidget;
	private Text includeObjects;
	private Text excludeObjects;

	public ExplorerObjectsSettingsDialog(Shell parentShell, ExplorerObjectFilters objectFilters) {
		super(parentShell, ExplorerObjectsSettingsDialog.class.getSimpleName(), false);
		this.objectFilters = objectFilters;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Specify objects to be shown. Only matching objects will be shown " +
					"in the Explorer and objects list.");
		setTitle("Explorer Object Settings");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Two columns: labels sit on the left, and each hint or input sits on the right.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblObjectTypes = new Label(container, SWT.NONE);
		// Spanning two rows keeps the left column taken beside both the hint and the list below
		// it.
		lblObjectTypes.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
		lblObjectTypes.setText("Object Types");

		Label lblSelectObjectTypes = new Label(container, SWT.NONE);
		lblSelectObjectTypes.setText("Select Object types to show");

		objectTypesWidget = new ListSelectionWidget<>(container, OBJECT_TYPES, objectFilters.getObjectTypes());
		objectTypesWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label lblIncludeObjects = new Label(container, SWT.NONE);
		lblIncludeObjects.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
		lblIncludeObjects.setText("Include Objects");
		
		Label lblSpecifyCommaSeparated = new Label(container, SWT.WRAP);
		lblSpecifyCommaSeparated.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblSpecifyCommaSeparated.setText("Specify comma separated list of strings, whose matching objects to include. Blank matches all.");
		
		includeObjects = new Text(container, SWT.BORDER);
		includeObjects.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblExcludeObjects = new Label(container, SWT.NONE);
		lblExcludeObjects.setText("Exclude Objects");
		
		Label lblExcludeHint = new Label(container, SWT.WRAP);
		lblExcludeHint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblExcludeHint.setText("Specify comma separated list of strings, whose matching objects to exclude. Blank excludes none.");
		// The Exclude label spans only one row, so this empty label fills the left cell next to
		// the exclude text field and keeps that field in the right column.
		new Label(container, SWT.NONE);
		
		excludeObjects = new Text(container, SWT.BORDER);
		excludeObjects.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// init values
		includeObjects.setText(Dtils.emptyIfNull(Dtils.toCsv(objectFilters.getIncludeObjects())));
		excludeObjects.setText(Dtils.emptyIfNull(Dtils.toCsv(objectFilters.getExcludeObjects())));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 700);
	}

	public ExplorerObjectFilters getObjectFilters() {
		return objectFilters;
	}
	
	@Override
	protected void okPressed() {
		// If not specified, set object types to default
		if (objectTypesWidget.getSelectedItems().isEmpty()) {
			// With nothing selected, the object types of a freshly built ExplorerObjectFilters are
			// stored rather than an empty list.
			objectFilters.setObjectTypes(new ExplorerObjectFilters().getObjectTypes());
		} else {
			objectFilters.setObjectTypes(objectTypesWidget.getSelectedItems());
		}
		
		// Both fields are parsed back with Dtils.fromCsv, the counterpart of the toCsv used when
		// the dialog opened.
		objectFilters.setIncludeObjects(Dtils.fromCsv(includeObjects.getText()));
		objectFilters.setExcludeObjects(Dtils.fromCsv(excludeObjects.getText()));
		
		
		// Called last so the filters are updated before the dialog closes.
		super.okPressed();
	}
	
}
