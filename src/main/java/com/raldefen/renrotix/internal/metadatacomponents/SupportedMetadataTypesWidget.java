/*
 * Shows the metadata types reported by the current connection's describe-metadata call in a grid,
 * sorted by name, with one column per type property. The constructor builds a toolbar and the grid
 * unless the license check fails; in that case only an error text is shown, and the toolbar and
 * grid stay null. Rows are loaded lazily by init(). They are reloaded by the refresh button or by
 * picking another connection in the toolbar, which first replaces the connection field. Opening a
 * row passes the first selected type to the handler given at construction.
 */
package com.raldefen.renrotix.internal.metadatacomponents;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SupportedMetadataTypesWidget extends Composite implements Initable {
	
	/**
	 * Replaced by the toolbar's connection combo, and every later load reads this field, so a
	 * reload always uses the most recently chosen connection.
	 */
	private Connection conn;
	private DatatableGrid<MetadataType> datatable;
	private Consumer<MetadataType> onDoubleClickHandler;
	/**
	 * Set only after the first load succeeds, so if the describe call throws, the next init() call
	 * tries again.
	 */
	private boolean init;
	private RfeToolBar tb;

	public SupportedMetadataTypesWidget(Composite parent, Connection conn, Consumer<MetadataType> onDoubleClickHandler) {
		super(parent, SWT.NONE);
		
		this.conn = conn;
		this.onDoubleClickHandler = onDoubleClickHandler;
		
		setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		setLayout(Utils.newGridLayout(1, 3, 5));
		
		// Returning here leaves datatable and tb null, which is why init() checks datatable before
		// loading anything.
		if(!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Metadata Types feature is not available in this edition");
			return;
		}
		
		createToolbar();
		
		DatatableOptions<MetadataType> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTree(false);
		options.setChildrenPreKnown(true);
		options.setTableId(getClass().getCanonicalName());
		options.setOpenHandler(this::handleSelection);
		// tb is read only when a status arrives, and createToolbar above has already assigned it
		// by then.
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.addColumn("Label", DatatableColType.text, 200, value -> value.getInfo().getLabel());
		options.addColumn("Name", DatatableColType.text, 200, value -> value.name());
		options.addColumn("Documentation", DatatableColType.text, 200, value -> value.getInfo().getDocumentation());
		options.addColumn("Supports Wildcards", DatatableColType.boolean_, 100, value -> value.getInfo().isSupportsWildCards());
		options.addColumn("Folder", DatatableColType.text, 150, value -> value.getInfo().getFolder());
		options.addColumn("Extn", DatatableColType.text, 150, value -> value.getInfo().getExtn());
		options.addColumn("Single File", DatatableColType.boolean_, 75, value -> value.getInfo().isSingleFile());
		options.addColumn("Single File Name", DatatableColType.text, 125, value -> value.getInfo().getSingleFileName());
		options.addColumn("Parent", DatatableColType.text, 150, value -> value.getInfo().getParentName());
		options.addColumn("Has Meta Xml", DatatableColType.boolean_, 100, value -> value.getInfo().isHasMetaXml());
		options.addColumn("Supports Folders", DatatableColType.boolean_, 100, value -> value.getInfo().isInFolders());
		
		// Replaces the layout set earlier with one that has no margins, before the grid is added
		// as the second child.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		datatable = new DatatableGrid<>(this, options);
		datatable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(() -> refresh());
		ComboConns conns = tb.addConnections(conn);
		conns.setConnectionChangeCallback(conn -> {
			this.conn = conn;
			refresh();
		});
		// The lambda reads datatable only when the user types, so it is already set even though
		// the grid is built after the toolbar.
		tb.addSearch(val -> datatable.setSearchRows(val));
		tb.addStatus();
	}

	private void refresh() {
		List<MetadataType> types = conn.getMetadataHandler().describeMetadata().getTypes();
		types.sort(TypeUtils.compare(v -> v.name()));
		datatable.setInput(types);
	}

	/**
	 * Ignores an empty selection or a missing handler; with several rows selected, only the first
	 * one is passed on.
	 */
	private void handleSelection(List<MetadataType> selections) {
		if(selections.isEmpty() || onDoubleClickHandler == null) {
			return;
		}
		
		onDoubleClickHandler.accept(selections.get(0));
	}

	@Override
	protected void checkSubclass() {}

	@Override
	public void init() {
		if(!init && datatable != null) {
			List<MetadataType> types = conn.getMetadataHandler().describeMetadata().getTypes();
			types.sort(TypeUtils.compare(v -> v.name()));
			datatable.setInput(types);
			init = true;
		}
	}
}
