/*
 * Dialog that edits the favorites list on a deep copy of the service's Favorites, so table edits,
 * toolbar actions and context-menu actions change only the copy until OK is pressed. The toolbar
 * adds placeholder rows, deletes selected rows and adds objects chosen in a picker. The context
 * menu adds or removes a connection name on the selected rows. On OK, untouched placeholder rows
 * are dropped and the copy's list goes to FavoriteService.setFavorites, which saves it. Cancel
 * leaves the stored favorites as they were.
 */
package com.raldefen.renrotix.internal.favorite;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerDialog2;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.favorite.model.Favorite;
import com.raldefen.renrotix.internal.favorite.model.FavoriteType;
import com.raldefen.renrotix.internal.favorite.model.Favorites;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageFavoritesDialog extends RfeTitleAreaDialog {

	private Datatable<Favorite> grid;
	private RfeToolBar tb;

	private FavoriteService service = FavoriteService.instance;
	private String message;
	/**
	 * Working copy; it is null until createDialogArea runs.
	 */
	private Favorites favorites;

	public ManageFavoritesDialog(Shell parentShell) {
		super(parentShell, ManageFavoritesDialog.class.getSimpleName(), true);
	}

	@Override
	protected Point getRfeInitialSize() { return new Point(800, 600); }

	@Override
	protected Control createDialogArea(Composite parent) {
		// Cloned before the grid is built so the final setInput shows the copy. Without the clone,
		// edits would change the live favorites even when the dialog is cancelled.
		favorites = JsonMapper.INSTANCE.deepClone(service.getFavoritesContent());
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new RfeMarginComposite(area);

		createToolbar(container);
		createGrid(container);

		setTitle("Manage Favorites");
		// Shows the message field when it is not blank, and otherwise the default help text.
		setMessage(Dtils.firstNotBlank(
				message,
				"Add or update Favorites. You can enter either complete name of an item or use wild card '*' to match more than one."));
		setInput();
		return area;
	}

	private void createToolbar(Composite container) {
		tb = new RfeToolBar(container);
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.buttonNew(() -> addRow());
		tb.buttonDeleteRows(() -> delete());
		tb.separator();
		tb.button(null, "Pick Objects", "Pick Objects from a Connection", this::pickObjects);
		tb.separator();
		tb.addStatus();
	}

	private void addRow() {
		// The placeholder name must stay identical to the string okPressed filters out, or
		// unedited rows would be saved.
		favorites.add(new Favorite().setType(FavoriteType.sobject).setName("<object name>"));
		setInput();
	}

	private void pickObjects() {
		ObjectPickerOptions2 options = new ObjectPickerOptions2();
		options.setEmptyOk(false);
		// Allows up to 100 selections, requires at least one, and lets the user choose the
		// connection. Each selected name is added as an sobject favorite with no connection set.
		options.setMaxSelection(100);
		options.setMessage("Select one or more Objects to be added as Favorites");
		options.setMulti(true);
		options.setTitle("Select Objects");
		options.setShowConnectionPicker(true);

		ObjectPickerDialog2 dialog = new ObjectPickerDialog2(Utils.getMainShell(), null, options);
		if (!Utils.isOk(dialog.open())) { return; }
		dialog.getSelections().forEach(obj -> favorites.add(new Favorite(FavoriteType.sobject, obj.getName())));
		// Applies the same cleanup that save() runs on the stored list, so the table shows the
		// list as it would be kept.
		favorites.cleanup();
		setInput();
	}

	private void setInput() { grid.setInput(favorites.getFavorites()); }

	private void delete() {
		if (!grid.isSelected()) {
			tb.setStatusError("Please select one or more items and try again");
			return;
		}

		// Each selected entry is removed from the copy with a null connection.
		grid.getSelections().forEach(s -> favorites.remove(null, s));
		setInput();
	}

	private void createGrid(Composite comp) {
		DatatableOptions<Favorite> options = new DatatableOptions<>();
		options.setEditable(true);
		options.setShowFilter(false);
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setMenuHandler(this::addMenuItems);
		options.setTableId(getClass().getCanonicalName());
		options.setRecordsPlural("Entries");

		DatatableCol<Favorite> colObj = options.addColumn("Type", DatatableColType.text, 75, v -> v.getType());
		colObj.setEditable(true);
		colObj.setPicklistValues(Dtils.listOf("sobject"));
		// A blank cell sets the type to null. Any other text must exactly match a FavoriteType
		// constant name such as sobject, or valueOf throws IllegalArgumentException.
		colObj.setEditorValueSetter((rec, value) -> rec.setType(Dtils.isBlank(value) ? null :
				FavoriteType.valueOf(TypeUtils.toString(value))));

		DatatableCol<Favorite> colConns = options
				.addColumn("Connections", DatatableColType.text, 300, v -> Dtils.toCsv(v.getConnections()));
		colConns.setEditable(true);
		// Connections are shown and edited as comma-separated connection names.
		colConns.setEditorValueSetter((rec, value) -> rec.setConnections(Dtils.fromCsv(TypeUtils.toString(value))));

		DatatableCol<Favorite> colFields = options.addColumn("Names", DatatableColType.text, 300, v -> v.getName());
		colFields.setEditable(true);
		colFields.setEditorValueSetter((rec, value) -> rec.setName(TypeUtils.toString(value)));

		grid = new Datatable<>(comp, options);
	}

	private void addMenuItems(RfeMenuManager mgr) {
		// Lists every known connection, sorted by name; choosing one adds that name to each
		// selected row.
		mgr.addMenu("Add Connection", cmgr -> Dtils.listOf(ConnectionService.INSTANCE.getConnections()).stream()
				.sorted(TypeUtils.compare(v -> v.getName()))
				.forEach(conn -> cmgr.add(conn.getName(), () -> addConnection(conn))));

		mgr.addMenu("Remove Connection", cmgr -> Dtils.listOf(ConnectionService.INSTANCE.getConnections()).stream()
				.sorted(TypeUtils.compare(v -> v.getName()))
				.forEach(conn -> cmgr.add(conn.getName(), () -> removeConnection(conn))));
	}

	private void removeConnection(Connection conn) {
		// refresh is used rather than setInput because only fields of existing rows change.
		grid.getSelections().forEach(fav -> fav.removeConnection(conn.getName()));
		grid.refresh();
	}

	private void addConnection(Connection conn) {
		grid.getSelections().forEach(fav -> fav.addConnection(conn.getName()));
		grid.refresh();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		//NOTE: Remove dummy entry if it is still there (added but not edited)
		this.favorites.setFavorites(this.favorites.getFavorites().stream()
				.filter(f -> !f.getName().equals("<object name>"))
				.collect(Collectors.toList()));
		// setFavorites saves, which also runs cleanup and the license trim, so the stored list can
		// end up shorter than the table showed.
		FavoriteService.instance.setFavorites(this.favorites.getFavorites());
		super.okPressed();
	}
}
