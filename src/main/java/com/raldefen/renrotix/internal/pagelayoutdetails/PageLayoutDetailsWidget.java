/*
 * Builds the page layout details view for one connection: a toolbar with an object picker and a
 * refresh button, above a container that holds either a prompt or a set of tabs. Picking objects,
 * from the constructor or from the toolbar menu, goes through handleObjectSelection. That method
 * stores the names, updates the title and status, and calls refresh. refresh clears the container,
 * loads the model in a background executing widget, and then rebuilds the tabs on the UI thread
 * through filter. Without the required license, only an error text is created.
 */
package com.raldefen.renrotix.internal.pagelayoutdetails;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutDetailsWidget extends RfeFillingComposite {

	private Connection conn;
	private RfeToolBar tb;
	private PageLayoutDetailsService service = PageLayoutDetailsService.instance;
	private RfeTabFolder tabs;
	private Composite compContainer;
	/**
	 * Replaced on each refresh, and shared by every tab widget that createTabs builds afterwards.
	 */
	private PageLayoutDetailsModel model;
	private Consumer<String> titleConsumer;
	/**
	 * The object names that refresh fetches; when this is empty, refresh shows a status error
	 * instead of loading.
	 */
	private List<String> sobjNames;
	/**
	 * The last picked objects, handed back to the object picker through a supplier as its current
	 * selection.
	 */
	private List<SobjectSummary> sobjsSummary;

	public PageLayoutDetailsWidget(Composite parent, Connection conn, List<String> sobjNames, Consumer<String> titleConsumer) {
		super(parent);
		this.conn = conn;
		this.sobjNames = Utils.initList(sobjNames);
		this.titleConsumer = titleConsumer;

		// Returns before the toolbar and container are created, so this widget holds only the
		// error text.
		if (!LicenseLimits.instance.isProPlus()) {
			new ErrorText(this, "Page Layout Details feature is available in Enterprise edition");
			return;
		}

		createToolBar(this);
		compContainer = new RfeFillingComposite(this);

		if (!this.sobjNames.isEmpty()) {
			// Preselected names are resolved to summaries so they follow the same path as a menu
			// pick, which also triggers the first refresh.
			handleObjectSelection(Dtils.mapValues(this.sobjNames, name -> conn.getSobjectSummary(name)));
		} else {
			var text = new LongText(compContainer, true, true, false);
			text.setText("Select one or more Objects to fetch Page Layout details");
		}
	}

	private void createTabs(Composite parent) {
		tabs = new RfeTabFolder(parent);

		tabs.addTab("Fields", "field_standard.gif", new PageLayoutDetailsFieldsWidget(tabs, conn, model));
		tabs.addTab("Custom Buttons", "lsite_obj.gif", new PageLayoutDetailsCustomButtonsWidget(tabs, conn, model));
		tabs.addTab("Standard Buttons", "lsite_obj.gif", new PageLayoutDetailsStandardButtonsWidget(tabs, conn, model));
		tabs.addTab("VF Pages", "arraypartition_obj.gif", new PageLayoutDetailsVfPagesWidget(tabs, conn, model));
		tabs.addTab("Related Lists", "icons2/subtypes.png;icons2/subtypes_dark.png", new PageLayoutDetailsRelatedListsWidget(tabs, conn, model));

		tabs.setSelection("Fields");
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		addSelectObjectMenu();
		tb.buttonRefresh(this::refresh);
		tb.separator();
		tb.addStatus();
	}

	private void addSelectObjectMenu() {
		var options = new ObjectPickerOptions2();
		options.setMulti(true);
		// Only objects that are both layoutable and data objects are offered.
		options.setObjectsFilterer(sobj -> sobj.isLayoutable() && sobj.isDataObject());
		// Suppliers are passed so the picker reads the connection and the current selection when
		// the menu is used, not when it is built.
		tb.menuSelectObjects(() -> conn, options, () -> sobjsSummary, this::handleObjectSelection);
	}

	private void handleObjectSelection(List<SobjectSummary> sels) {
		sobjsSummary = sels;
		// Names are taken again from the summaries, so refresh fetches exactly the picked objects.
		sobjNames = Dtils.mapValues(sels, o -> o.getName());
		var title = Utils.abbreviateListValues(Dtils.mapValues(sobjsSummary, o -> o.getName()), "objects");
		titleConsumer.accept("Page Layout Details - " + title + " - " + conn.getName());
		tb.setStatus("Showing Page Layout Details of " + title);
		refresh();
	}

	private void filter() {
		createTabs(compContainer);
	}

	private void refresh() {
		if (sobjNames.isEmpty()) {
			tb.setStatusError("Please select one or more Objects and try again.");
			return;
		}

		// The old tabs are disposed before loading, so a repeated refresh does not stack a second
		// tab folder in the container.
		Utils.disposeChildren(compContainer);

		Utils.runInExecutingWidget(compContainer, "Refreshing Page Layouts Usage...", (monitor) -> {
			model = service.getPageLayoutDetails(conn, sobjNames, monitor);
			// The model is assigned on the worker thread, while tab creation is sent to the UI
			// thread because SWT widgets must be created there.
			Utils.syncExec(() -> filter());
		});
	}

	/**
	 * Refreshes again even if the constructor already loaded preselected objects; with no objects
	 * it only sets the status error.
	 */
	public void init() {
		refresh();
	}
}
