/*
 * Shows the stored URL entries in an editable table inside a dialog and writes them back when OK
 * is pressed. The constructor takes the service's UrlEntries object, and createDialogArea builds a
 * toolbar and the grid, then loads the rows. The toolbar's new and delete buttons change that
 * object and call setInput to reload the grid. Cell edits write straight into the UrlEntry records
 * through each column's value setter, and okPressed hands the same object to UrlsService for
 * saving.
 */
package com.raldefen.renrotix.internal.urls;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.urls.model.UrlEntries;
import com.raldefen.renrotix.internal.urls.model.UrlEntry;
import com.raldefen.renrotix.internal.urls.model.UrlType;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageUrlsDialog extends RfeTitleAreaDialog {
	private Datatable<UrlEntry> grid;
	private RfeToolBar tb;
	private UrlEntries urlEntries;
	private UrlsService service = UrlsService.instance;

	public ManageUrlsDialog(Shell parentShell) {
		super(parentShell, ManageUrlsDialog.class.getSimpleName(), true);
		// Holds the object the service returns from its field, so grid edits change that same
		// object.
		urlEntries = service.getUrlEntriesObject();
		setHelpUrl(Urls.INSTANCE.getGoUrl("renrotix-urls-manage"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Urls");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new RfeMarginComposite(area);

		// The toolbar must exist before the grid, because the grid's status consumer writes to tb;
		// the search lambda reads grid only when it fires, after createGrid has run.
		createToolbar(container);
		createGrid(container);

		setInput();

		return area;
	}

	private void createToolbar(Composite container) {
		tb = new RfeToolBar(container);
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.buttonNew(() -> addRow());
		tb.buttonDeleteRows(() -> delete());
		tb.separator();
		tb.addStatus();
	}

	private void addRow() {
		// New rows start with a placeholder name so they show up as editable rows; setInput then
		// reloads the grid from the list.
		urlEntries.addEntry(new UrlEntry().setName("<name>"));
		setInput();
	}

	private void setInput() {
		// The list is fetched again on each call because delete swaps in a new list, so a list
		// taken earlier would be out of date.
		grid.setInput(urlEntries.getEntries());
	}

	private void delete() {
		// With no rows selected the delete button does nothing.
		if (!grid.isSelected()) return;
		urlEntries.delete(grid.getSelections());
		setInput();
	}

	private void createGrid(Composite comp) {
		DatatableOptions<UrlEntry> options = new DatatableOptions<>();
		options.setEditable(true);
		options.setShowFilter(false);
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setTableId(this.getClass().getCanonicalName());
		options.setRecordsPlural("Urls");

		DatatableCol<UrlEntry> colName = options.addColumn("Name", DatatableColType.text, 200, v -> Dtils.emptyIfNull(v.getName()));
		colName.setEditable(true);
		colName.setEditorValueSetter((rec, value) -> rec.setName(TypeUtils.toString(value)));

		DatatableCol<UrlEntry> colType = options.addColumn("Type", DatatableColType.text, 200, v -> v.getType());
		// The picklist offers the enum constant names, 'connection' and 'record', so the setter
		// below can turn the chosen text back into a constant with valueOf.
		colType.setPicklistValues(Dtils.listOf(UrlType.connection.name(), UrlType.record.name()));
		colType.setEditable(true);
		colType.setEditorValueSetter((rec, value) -> rec.setType(UrlType.valueOf(String.valueOf(value))));

		DatatableCol<UrlEntry> colObj = options.addColumn("Sobject", DatatableColType.text, 200, v -> Dtils.emptyIfNull(v.getSobject()));
		colObj.setEditable(true);
		colObj.setEditorValueSetter((rec, value) -> rec.setSobject(TypeUtils.toString(value)));

		DatatableCol<UrlEntry> colFields = options.addColumn("Url", DatatableColType.text, 600, v -> Dtils.emptyIfNull(v.getUrl()));
		colFields.setEditable(true);
		colFields.setEditorValueSetter((rec, value) -> rec.setUrl(TypeUtils.toString(value)));

		grid = new Datatable<>(comp, options);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected void okPressed() {
		// The service stores the entries, clears its cached connection URLs and writes the file
		// before the dialog closes.
		service.saveRecordUrlsObject(urlEntries);
		super.okPressed();
	}
}
