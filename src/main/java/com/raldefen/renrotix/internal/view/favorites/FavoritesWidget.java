/*
 * Panel listing the favorites of every connected connection in a table with name, connection and
 * type columns, a toolbar search box and a settings menu. On a free license it shows an error text
 * instead and creates no toolbar, table or event subscription. Otherwise the table is filled once
 * on creation and refilled on each Favorites_Refreshed event. Opening rows opens each favorite's
 * object on its own connection.
 */
package com.raldefen.renrotix.internal.view.favorites;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.favorite.FavoriteService;
import com.raldefen.renrotix.internal.favorite.model.ConnectionFavorite;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class FavoritesWidget extends RfeMarginComposite {
	private RfeToolBar tb;
	private Datatable<ConnectionFavorite> datatable;
	private FavoriteService service = FavoriteService.instance;

	public FavoritesWidget(Composite parent) {
		super(parent);
		
		if (LicenseLimits.instance.isFree()) {
			new ErrorText(this, "Favorites feature is available in Essential+ editions"); //NOPMD
			// Returning here leaves tb and datatable null. The refresh subscription below is never
			// registered, so nothing later touches them.
			return;
		}
		
		createToolBar(this);
		createGrid(this);
		
		subs.subscribe(Events.Favorites_Refreshed, e -> handleFavoritesUpdated());
	}

	private void handleFavoritesUpdated() {
		// The refresh runs through Utils.syncExec and is skipped once the table has been disposed.
		Utils.syncExec(()-> {
			if (!Utils.isDisposed(datatable))	setInput();
		});
	}

	private void setInput() {
		// The list is rebuilt from scratch each time, and favorites of connections that are not
		// connected are left out.
		List<ConnectionFavorite> favs = new ArrayList<>();
		ConnectionService.INSTANCE.getConnectedConnections().forEach(conn -> {
			favs.addAll(service.getConnectionFavorites(conn.getId()));
		});
		datatable.setInput(favs);
	}
	
	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		// The toolbar search replaces the table's own filter row, which createGrid turns off.
		tb.addSearch(val -> filter());
		tb.separator();
		tb.addMenu("Settings", "icons2/gearPlain.png", mgr -> {
			mgr.add("Manage Favorites", () -> {
				ActionsManager.instance.manageFavorites();
			});
		});
		tb.separator();
		tb.addStatus();
	}

	private void createGrid(Composite parent) {
		DatatableOptions<ConnectionFavorite> options = new DatatableOptions<>();
		options.setTableId(getClass().getSimpleName());
		options.setOpenHandler(this::openObjects);
		options.setMenuHandler(this::addMenuItems);
		options.setShowFilter(false);
		// Row counts are reported in the toolbar status, so the toolbar must exist before the
		// table is created, as the constructor order ensures.
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setRecordsPlural("Favorites");
		options.addColumn("Name", DatatableColType.text, 400, v->v.getUILabel(), v-> UIResources.getImage("icons2/functionRun.png"));
		DatatableCol<ConnectionFavorite> col1 = options.addColumn("Connection", DatatableColType.text, 200, v->v.getConnName());
		// The connection name is coloured with that connection's colour, looked up by id for each
		// row.
		col1.setFgColorProvider(v -> ConnectionService.INSTANCE.getConnectionColorById(v.getConnId()));
		options.addColumn("Type", DatatableColType.text, 75, v->v.getType());
	
		datatable = new Datatable<>(parent, options);
		setInput();
	}
	
	private void openObjects(List<ConnectionFavorite> val) {
		for (ConnectionFavorite item : val) {
			// Each favorite is opened separately, using the connection found by its stored id.
			ActionsManager.instance.openSobject(ConnectionService.INSTANCE.getConnectionById(item.getConnId()), item.getName());
		}
	}

	private void addMenuItems(RfeMenuManager mgr) {
		// The selection is read when the menu is built, and the Open item appears only if at least
		// one row is selected.
		List<ConnectionFavorite> sels = datatable.getSelections();
	
		if (!sels.isEmpty()) {
			mgr.add("Open", () -> openObjects(sels));
		}
	}

	@SuppressWarnings("unused")
	private void removeAll() {
		if (!Utils.openQuestion("Remove All Favorites", "Remove all " + service.getFavorites().size() + " Favorites from the list?"))
			return;

		service.removeAll();
	}

	@SuppressWarnings("unused")
	private void remove(List<ConnectionFavorite> sels) {
		sels.forEach(item -> service.removeFavorite(null, item));
	}

	private void filter() {
		// Applies the current toolbar search text as the table's row search.
		datatable.setSearchRows(tb.getSearchQuery());
	}
	
	@Override
	public boolean setFocus() {
		return Utils.setFocus(datatable);
			
	}
	
}
