/*
 * Builds the toolbar above a query result grid and forwards each button or menu choice to a
 * SoqlDatagridToolbarCallback. Which controls exist depends on the license checks in the
 * constructor, so several ToolItem fields can stay null and later code guards them. Column-hiding
 * toggles persist to preferences and are kept in flags that the package-private getters expose.
 * Auto-refresh runs in a background job that counts down on the toolbar item and calls refresh on
 * the UI thread; the job is cancelled on dispose or when a new one starts.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class SoqlDatagridToolbar extends Composite implements SoqlDatagridActionsCallback {
	/**
	 * Preference keys shared by the persisted menu toggles and the initial reads in the
	 * constructor; each stores whether one column group is hidden.
	 */
	private static String Pref_HideNulls = "soqlDataGrid.hideNullFields";
	private static String Pref_HideSystem = "soqlDataGrid.hideSystemFields";
	private static String Pref_HideFormula = "soqlDataGrid.hideFormulaFields";
	private static String Pref_HideBooleanFalse = "soqlDataGrid.hideBooleanFalseFields";

	private ToolItem btnRefresh;
	private ToolItem btnNextBatch;
	private ToolItem btnRefreshAuto;

	private SoqlDatagridToolbarCallback callback;
	private RfeToolBar tb;
	private boolean autoRefreshing;
	/**
	 * Interval in seconds; it keeps the last value used so the default refresh click restarts with
	 * it.
	 */
	private int autoRefreshingSecs = 30;
	private Job autoRefresherJob;
	private ToolItem btnDelete;
	private ToolItem btnSave;
	private ToolItem btnToggleView;
	/**
	 * Heads the Dataset menu; a blank value drops that line and its separator.
	 */
	private String previewStatus = "Preview " + Preferences.getViewDataPreviewLimit() + " Records";
	private SoqlDataGridOptions options;
	private boolean hideNullCols;
	private boolean hideSystemCols;
	private boolean hideFormulaCols;
	private boolean hideBoolFalseCols;
	private ToolItem btnDiff;
	private Object btnPin;
	private ToolItem btnFilter;
	private ToolItem btnChild;

	public SoqlDatagridToolbar(Composite parent, String sobjName, SoqlDatagridToolbarCallback callback, SoqlDataGridOptions options) {
		super(parent, SWT.NONE);

		this.callback = callback;
		this.options = options;

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		tb = new RfeToolBar(this);

		// Pinning, and later delete and save, are added only when the license is not free; other
		// controls depend on paid tiers.
		if (!LicenseService.INSTANCE.isFree()) {
			btnPin = tb.buttonToggle("icons2/pin_tab.png;icons2/pin_tab_dark.png", null, "Pin current results", false, null,
					callback::togglePin);
			tb.separator();
		}

		if (options.isShowPreviewMenu() && LicenseLimits.instance.isPaid()) {
			tb.addMenu("Dataset", null, null, mgr -> {
				// The current preview status heads the menu when not blank, followed by items the
				// callback supplies for the sobject.
				if (Dtils.isNotBlank(previewStatus)) {
					mgr.add("Current Dataset: " + previewStatus);
					mgr.separator();
				}
				callback.addPreviewMenuItems(sobjName, mgr);
			});
			tb.separator();
		}

		if (options.isShowRunInMenu() && LicenseLimits.instance.isPaid()) {
			tb.addMenu("In", "icons2/Execute.png;icons2/Execute_dark.png", null, mgr -> {
				// One entry per known connection, each passing that connection to executeIn.
				ConnectionService.INSTANCE.getConnections().forEach(conn -> {
					mgr.add(conn.getName(), () -> callback.executeIn(conn));
				});
			});

			tb.separator();
		}

		// Refresh and the next-batch menu are created under every license, so refreshActionsState
		// uses them without null checks.
		btnRefresh = tb.buttonRefresh(callback::refresh);

		if (LicenseLimits.instance.isPaid()) {
			// A plain click toggles auto-refresh; the drop-down is filled by MenuProvider.
			btnRefreshAuto = tb.addMenu(null, "icons2/buildAutoReloadChanges.png;icons2/buildAutoReloadChanges_dark.png",
					() -> handleAutoRefreshDefaultAction(), mgr -> {
						MenuProvider.addSoqlAutoRefreshMenuItems(this, mgr);
					});
		}

		addFetchMenuItem(callback);

		if (LicenseService.INSTANCE.isPaid()) {

			tb.separator();

			// Searches started from the toolbar always pass findFirst as false.
			tb.addSearchRows(val -> callback.searchRows(val, false));
			tb.addSearchCols(val -> callback.searchColumns(val, false));

			btnFilter = tb.addMenuFilter(mgr -> {
				// Each toggle stores its flag, updates the filter icon, then asks the callback to
				// re-evaluate columns, so the grid sees the new flag when it does.
				mgr.addPersistedToggle("Hide Null Fields", Pref_HideNulls, val -> {
					this.hideNullCols = val;
					updateFilterIcon();
					callback.toggleCols();
				});
				mgr.addPersistedToggle("Hide System Fields", Pref_HideSystem, val -> {
					this.hideSystemCols = val;
					updateFilterIcon();
					callback.toggleCols();
				});
				mgr.addPersistedToggle("Hide Formula Fields", Pref_HideFormula, val -> {
					this.hideFormulaCols = val;
					updateFilterIcon();
					callback.toggleCols();
				});
				mgr.addPersistedToggle("Hide Boolean false Fields", Pref_HideBooleanFalse, val -> {
					this.hideBoolFalseCols = val;
					updateFilterIcon();
					callback.toggleCols();
				});
			});

			// Flags load from the same keys the toggles persist to, so saved choices apply before
			// any toggle is touched.
			this.hideNullCols = Preferences.getBoolean(Pref_HideNulls);
			this.hideSystemCols = Preferences.getBoolean(Pref_HideSystem);
			this.hideFormulaCols = Preferences.getBoolean(Pref_HideFormula);
			this.hideBoolFalseCols = Preferences.getBoolean(Pref_HideBooleanFalse);

			updateFilterIcon();

			btnToggleView = tb.button("icons2/editorOutput.png;icons2/editorOutput_dark.png", "Toggles the grid view",
					callback::toggleView);

			btnDiff = tb.buttonToggle("icons2/syncPanels.png;icons2/syncPanels_dark.png", null,
					"If checked, highlights the differences in the fields in a row", false, null, callback::toggleDiff);

			btnChild = Utils.newToolItemButtonToggle(tb, null, "Shows or Hides the child records widget at the bottom of the grid", "icons2/subtypes.png;icons2/subtypes_dark.png", false,
					callback::toggleChildRecords);
		}

		tb.separator();

		if (!LicenseService.INSTANCE.isFree()) {
			tb.separator();
			btnDelete = tb.button("icons2/cancel.png;icons2/cancel_dark.png", null, "Delete mark selected records",
					callback::deleteMarkSelectedRecords);
			btnSave = tb.buttonSave(callback::save);
		}

		tb.separator();
		tb.addStatus();
	}

	private void updateFilterIcon() {
		// The filter icon shows as active when at least one column group is hidden.
		tb.setFilterStatus(btnFilter, hideBoolFalseCols || hideFormulaCols || hideNullCols || hideSystemCols);
	}

	private void addFetchMenuItem(SoqlDatagridToolbarCallback callback) {
		// A plain click fetches one batch; the drop-down lists choices only while another batch is
		// available.
		btnNextBatch = tb.addMenu(null, "icons2/arrow_right.png;icons2/arrow_right_dark.png", () -> callback.fetchNextBatch(1), fetchMenu -> {
			if (callback.isNextBatchAvailable()) {
				fetchMenu.add(Utils.newAction("1 Batch", () -> callback.fetchNextBatch(1)));

				// Larger batch counts unlock by tier: paid adds 2 to 4, pro plus adds 5 and 10,
				// and enterprise adds 15 up to 1000 plus an all-batches entry passing
				// Integer.MAX_VALUE.
				if (LicenseLimits.instance.isPaid()) { // paid user
					fetchMenu.add(Utils.newAction("2 Batches", () -> callback.fetchNextBatch(2)));
					fetchMenu.add(Utils.newAction("3 Batches", () -> callback.fetchNextBatch(3)));
					fetchMenu.add(Utils.newAction("4 Batches", () -> callback.fetchNextBatch(4)));

					if (LicenseLimits.instance.isProPlus()) { // pro plus
						fetchMenu.add(Utils.newAction("5 Batches", () -> callback.fetchNextBatch(5)));
						fetchMenu.add(Utils.newAction("10 Batches", () -> callback.fetchNextBatch(10)));

						if (LicenseLimits.instance.isEnterprise()) { // enterprise
							fetchMenu.add(Utils.newAction("15 Batches", () -> callback.fetchNextBatch(15)));
							fetchMenu.add(Utils.newAction("25 Batches", () -> callback.fetchNextBatch(25)));
							fetchMenu.add(Utils.newAction("50 Batches", () -> callback.fetchNextBatch(50)));
							fetchMenu.add(Utils.newAction("100 Batches", () -> callback.fetchNextBatch(100)));
							fetchMenu.add(Utils.newAction("500 Batches", () -> callback.fetchNextBatch(500)));
							fetchMenu.add(Utils.newAction("1000 Batches", () -> callback.fetchNextBatch(1000)));

							fetchMenu.add(new Separator());
							fetchMenu.add(Utils.newAction("All Batches", () -> callback.fetchNextBatch(Integer.MAX_VALUE)));
						}
					}
				}
			}
		});
	}

	/**
	 * Shows the stop icon and the interval on the item, cancels any running job so only one
	 * countdown runs, then starts a new one; btnRefreshAuto exists only under a paid license.
	 */
	public void startAutoRefresh(int secs) {
		autoRefreshingSecs = secs;
		autoRefreshing = true;
		btnRefreshAuto.setImage(UIResources.getImage("icons2/stopRefresh.png;icons2/stopRefresh_dark.png"));

		btnRefreshAuto.setText(autoRefreshingSecs + "");

		if (autoRefresherJob != null) {
			autoRefresherJob.cancel();
		}

		autoRefresherJob = Utils.runInJob("Soql Datagrid Auto Refresher...", true, monitor -> {
			long lastRefreshTime = System.currentTimeMillis();

			AtomicInteger counter = new AtomicInteger(secs);

			// The loop ticks once per second and ends within a second of stopAutoRefreshing or job
			// cancellation.
			while (true) {
				Dtils.sleepSecs(1);
				if (!autoRefreshing || monitor.isCanceled()) {
					break;
				}

				// Widget updates go through syncExec because this runs off the UI thread; with 30
				// seconds the label reads 29, 28 and so on.
				Utils.syncExec(() -> btnRefreshAuto.setText((counter.decrementAndGet()) + ""));

				// A refresh fires once the interval has passed since the last one and none is
				// running, otherwise it waits for a later tick; firing resets both the timer and
				// the countdown.
				if (!callback.isRefreshing() && ((System.currentTimeMillis() - lastRefreshTime) / 1000) >= autoRefreshingSecs) {
					lastRefreshTime = System.currentTimeMillis();

					counter.set(autoRefreshingSecs);
					Utils.syncExec(() -> callback.refresh());
				}
			}

			// Clears the countdown text once the loop ends.
			Utils.syncExec(() -> btnRefreshAuto.setText(""));
		});
	}

	private void handleAutoRefreshDefaultAction() {
		if (autoRefreshing) {
			stopAutoRefreshing();
		} else {
			startAutoRefresh(autoRefreshingSecs);
		}
	}

	/**
	 * Only resets the icon, text and flag; the job sees the flag on its next tick and exits.
	 */
	public void stopAutoRefreshing() {
		btnRefreshAuto.setImage(UIResources.getImage("icons2/buildAutoReloadChanges.png;icons2/buildAutoReloadChanges_dark.png"));
		btnRefreshAuto.setText("");
		autoRefreshing = false;
	}

	public SoqlDatagridToolbar setCallback(SoqlDatagridToolbarCallback actions) {
		this.callback = actions;
		return this;
	}

	@Override
	public void setDatagridTooltip(String tooltip) {
	}

	@Override
	public void setStatusError(String status) {
		tb.setStatusError(status);
	}

	@Override
	public void setStatus(String status) {
		// Updates are skipped once the toolbar is disposed.
		if (Utils.isDisposed(tb)) {
			return;
		}
		tb.setStatus(status);
	}

	@Override
	public void refreshActionsState() {
		// Next batch needs no running execution and a further batch; the other buttons follow the
		// callback's state and are touched only if the license created them.
		btnNextBatch.setEnabled(!callback.isExecuting() && callback.isNextBatchAvailable());
		btnRefresh.setEnabled(callback.isValidInputSet());
		if (btnRefreshAuto != null) {
			btnRefreshAuto.setEnabled(callback.isValidInputSet());
		}
		if (btnDelete != null) {
			btnDelete.setEnabled(callback.isEditingAllowed());
		}
		if (btnSave != null) {
			btnSave.setEnabled(callback.isEditingAllowed());
		}
		if (btnToggleView != null) {
			btnToggleView.setEnabled(callback.isToggleView());
		}
	}

	@Override
	public void setDirty(boolean dirty) {
	}

	@Override
	public void dispose() {
		// Stops the auto-refresh job before the widgets it updates are disposed.
		if (autoRefresherJob != null) {
			autoRefresherJob.cancel();
		}
		super.dispose();
	}

	public boolean isAutoRefreshing() {
		return autoRefreshing;
	}

	public int getAutoRefreshingSecs() {
		return autoRefreshingSecs;
	}

	public void setPreviewStatus(String previewStatus) {
		this.previewStatus = previewStatus;
	}

	/**
	 * Column-hiding flags as last set by the filter menu or loaded from preferences.
	 */
	boolean isHideNullCols() {
		return hideNullCols;
	}

	boolean isHideSystemCols() {
		return hideSystemCols;
	}

	boolean isHideBooleanFalseCols() {
		return hideBoolFalseCols;
	}

	boolean isHideFormulaCols() {
		return hideFormulaCols;
	}

	void setToggleChildGrid(boolean shown) {
		// The child toggle exists only under a paid license, so the call does nothing otherwise.
		if (btnChild != null) {
			btnChild.setSelection(shown);
		}
	}
}
