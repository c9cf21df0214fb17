/*
 * Shows user records in a Datatable with nine columns, from name and connection through license
 * and profile, and hides the built-in filter. The constructor stores the status, open and menu
 * callbacks before createGrid, because the table options capture them when the grid is built. The
 * open handler receives the opened user records, and menu building is passed on to the optional
 * menu callback. setInput, setSearch, getSelections and setFocus forward to the grid, which exists
 * only once the constructor has finished.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.utils.ImageProvider;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class UsersCompareSelectionWidget extends RfeMarginComposite {

	private Datatable<UserRecord> grid;
	private DatatableOptions<UserRecord> options;
	private Consumer<String> statusConsumer;
	private Consumer<List<UserRecord>> openHandler;
	private Consumer<RfeMenuManager> mgrConsumer;

	public UsersCompareSelectionWidget(Composite parent, Consumer<String> statusConsumer, Consumer<List<UserRecord>> openHandler, Consumer<RfeMenuManager> mgrConsumer) {
		super(parent, SWT.NONE);
		
		this.statusConsumer = statusConsumer;
		this.openHandler = openHandler;
		this.mgrConsumer = mgrConsumer;
		
		createGrid();
	}

	private void createGrid() {
		options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setStatusConsumer(statusConsumer);
		options.setOpenHandler(openHandler);
		options.setRecordsPlural("Users");
		// Menu building goes through addMenuItems, so a null menu callback simply adds no items.
		options.setMenuHandler(this::addMenuItems);
		
		// The name column also shows an image chosen for the record.
		options.addColumn("Name", DatatableColType.text, 200, v -> v.getName(), v -> ImageProvider.getImage(v));
		options.addColumn("Connection", DatatableColType.text, 100, v -> v.getConnection().getName());
		options.addColumn("Active", DatatableColType.boolean_, 50, v -> v.getActive());
		options.addColumn("Email", DatatableColType.text, 100, v -> v.getEmail());
		options.addColumn("Username", DatatableColType.text, 100, v -> v.getUsername());
		options.addColumn("Title", DatatableColType.text, 100, v -> v.getTitle());
		options.addColumn("Division", DatatableColType.text, 50, v -> v.getDivision());
		options.addColumn("License", DatatableColType.text, 100, v -> v.getLicense());
		options.addColumn("Profile", DatatableColType.text, 100, v -> v.getProfileName());
		
		grid = new Datatable<>(this, options);
	}
	
	private void addMenuItems(RfeMenuManager mgr) {
		if (mgrConsumer != null) {
			mgrConsumer.accept(mgr);
		}
	}

	public void setInput(List<UserRecord> prosets) {
		grid.setInput(prosets);
	}

	public void setSearch(String val) {
		grid.setSearchRows(val);
	}

	public List<UserRecord> getSelections() {
		return grid.getSelections();
	}

	@Override
	public boolean setFocus() {
		return grid.setFocus();
	}
}
