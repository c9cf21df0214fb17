/*
 * Shows the test data profiles in a Datatable with Name, Locale and Created At columns, with a
 * context menu whose actions all go through TestDataService. The table is filled from the service
 * at construction and reloaded when the service publishes profile Added, Updated or Deleted
 * events. Without a Professional+ license, only an error text is shown: the table is never built
 * and no events are subscribed. Subscriptions are released both in dispose and in the dispose
 * listener.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TestDataWidget extends RfeMarginComposite {

	private TestDataService fakerService = TestDataService.INSTANCE;
	private EventSubscriptions subs = new EventSubscriptions();

	private Datatable<TestDataProfile> datatable;

	public TestDataWidget(Composite parent) {
		super(parent, SWT.NONE);
		// A parent's disposal releases this widget without calling dispose(); this listener still runs.
		addDisposeListener(e -> subs.unsubscribe());
		// The dispose listener is registered before this check, so it is in place even when the
		// widget returns early without a table.
		if(!LicenseLimits.instance.isProPlus()) {
            new ErrorText(this, "Test Data Generators feature is available in Professional+ edition");
            return;
        }

        createFakersViewer(this);
		// Events are subscribed only after the table has been created and filled.
		datatable.setInput(fakerService.getFakerProfiles());

		subs.subscribe(Events.TestDataProfile_Added, this::handleRefresh);
		subs.subscribe(Events.TestDataProfile_Updated, this::handleFakerUpdate);
		subs.subscribe(Events.TestDataProfile_Deleted, this::handleRefresh);
	}

	@Override
	public void dispose() {
		subs.unsubscribe();
		super.dispose();
	}

	private void handleRefresh(Event event) {
		if (Utils.isDisposed(datatable))
			return;
		datatable.setInput(fakerService.getFakerProfiles());
		// Here the new input is followed by an explicit refresh. The Refresh menu action calls
		// this method with a null event, which is never read.
		datatable.refresh();
    }

	private void handleFakerUpdate(Event event) {
		// An update reloads the table only when the event carries data and a row is selected;
		// otherwise the table is left as it is.
		if (datatable.isDisposed() || !event.isDataPresent())
			return;
		if (datatable.getSelection() == null)
			return;
		datatable.setInput(fakerService.getFakerProfiles());
	}

	private void createFakersViewer(Composite parent) {
		DatatableOptions<TestDataProfile> options = new DatatableOptions<>();
		// The table id is the class's simple name, so it is the same for every instance of this
		// widget.
		options.setTableId(getClass().getSimpleName());
		options.setMenuHandler(this::addFakerRunPopupItems);
		options.setOpenHandler(this::handleSelection);
		options.addColumn("Name", DatatableColType.text, 250, value -> value.getName());
		options.addColumn("Locale", DatatableColType.text, 100, value -> value.getLocale());
		options.addColumn("Created At", DatatableColType.datetime, 275, value -> value.getCreatedAt());

		datatable = new Datatable<>(parent, options);
	}

	private void handleSelection(List<TestDataProfile> fakerProfiles) {
        // When several rows are opened, only the first is edited.
        if (!fakerProfiles.isEmpty())
            fakerService.editFaker(fakerProfiles.get(0));
	}

    public void addFakerRunPopupItems(RfeMenuManager mgr) {
		mgr.add(Utils.newAction("New", () -> fakerService.addNewFaker()));
		// Row actions are added only when a row is selected, and each one reads the selection when
		// it runs, not when the menu is built.
		if (datatable.isSelected()) {
            mgr.add(Utils.newAction("Clone", () -> fakerService.duplicateFaker(datatable.getSelection())));
            mgr.add(Utils.newAction("Edit", () -> fakerService.editFaker(datatable.getSelection())));
            mgr.add(Utils.newAction("Delete", () -> fakerService.deleteFaker(datatable.getSelection())));
            mgr.add(new Separator());
            mgr.add(Utils.newAction("Generate", () -> fakerService.generateData(datatable.getSelection())));
        }
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Refresh", () -> handleRefresh(null)));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public boolean setFocus() {
		// Reports focus as taken without moving it to any child.
		return true;
	}
}
