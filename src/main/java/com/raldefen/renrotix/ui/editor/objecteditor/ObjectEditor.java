/*
 * Shows one object of a connection as a multi-page editor, with one tab page per aspect of the
 * object and a summary strip below the tabs. init takes the object and connection from the
 * ObjectEditorInput, adds the object to the recent-objects list, sets the title and selects the
 * object in the explorer. createPageContainer builds the outer composite before createPages fills
 * the tab folder, adding pages according to the license tier. addPageInternal records each page in
 * two maps. setTab uses them to pick a page by label, pageChange uses them to run Initable pages,
 * and dispose uses them to release every page control.
 */
package com.raldefen.renrotix.ui.editor.objecteditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.compareprosets.CompareProsetsWidget;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.conneditor.ObjectOverviewWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.FieldsWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ListViewsWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectDataTab;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectRecordCountWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectSummaryWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectTriggersWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ObjectWorkflowRulesWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.PageLayoutsWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ParentChildFieldsWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.RecordTypesWidget;
import com.raldefen.renrotix.internal.editor.objecteditor.ValidationRulesWidget;
import com.raldefen.renrotix.internal.globalsearch.GlobalSearchWidget;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.reports.objectlimits.ObjectLimitsWidget;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.recentobjects.RecentObjectsService;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

public class ObjectEditor extends MultiPageEditorPart implements ConnectionProvider {

	public static final String ID = "com.raldefen.ui.editor.objecteditor.ObjectEditor";

	private ObjectEditorInput input;

	private SobjectDetails object;

	private Connection conn;

	/**
	 * Page index to (label, control) for every page added by addPageInternal; pageChange reads it
	 * to init the shown control and dispose walks it to dispose each control.
	 */
	private Map<Integer, Pair<String, Control>> pageToWidgetMap = new HashMap<>();
	/**
	 * Label to page index, so setTab can pick a page by name even though license-gated pages shift
	 * the indices; a label with no entry means that page was never added.
	 */
	private Map<String, Integer> labelToPageMap = new HashMap<>();

	private String sobjName;

	/**
	 * Built in createPageContainer and not a page, so dispose releases it on its own.
	 */
	private ObjectSummaryWidget summaryWidget;

	/**
	 * The connection-colored composite from createPageContainer; createPages replaces its layout
	 * at the end.
	 */
	private Composite parent;

	/**
	 * Kept so setTab can forward a field to select; set in createPages, so setTab must not run
	 * before that.
	 */
	private FieldsWidget fieldsWidget;

	/**
	 * Kept so setTab can forward the parent or child sub-tab; like fieldsWidget it is null until
	 * createPages runs.
	 */
	private ParentChildFieldsWidget parentChildWidget;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {

		// The cast requires the editor to be opened with an ObjectEditorInput; any other input
		// throws ClassCastException.
		this.input = (ObjectEditorInput) input;
		this.object = this.input.getObject();
		this.sobjName = this.object.getName();
		this.conn = this.object.getConnection();

		// Every opening of the editor records the object in the recent list, keyed by connection
		// id and object name.
		RecentObjectsService.instance.add(this.input.getConnection().getId(), this.input.getObject().getName());

		setSite(site);
		setInput(input);

		// For example object "Account" on connection "Dev" gives the part name "Account - Dev".
		setPartName(sobjName + " - " + conn.getName());
		setTitleImage(ImageProvider.getImage(this.conn.getSobjectInProgress(sobjName)));
		setTitleToolTip(object.getUILabel() + " - " + conn.getName());
		setTitleImage(ImageProvider.getImage(object));

		// Keeps the explorer selection in step with the editor that was just opened.
		ExplorerView.getDefault().selectObject(object);

		super.init(site, input);
	}

	/**
	 * Runs before createPages: the returned tabs composite becomes the home of the editor's tab
	 * folder, and the summary is created after it in the one-column grid, so it sits below the
	 * tabs.
	 */
	protected Composite createPageContainer(Composite parent) {
		ConnectionColorComposite main = new ConnectionColorComposite(parent, this.conn);
		main.setLayout(new GridLayout(1, false));
		RfeFillingComposite tabs = new RfeFillingComposite(main);
		summaryWidget = new ObjectSummaryWidget(main, conn, object);
		this.parent = main;
		return tabs;
	}

	@Override
	protected void createPages() {
		// getContainer is the tab folder that the superclass created inside the composite returned
		// by createPageContainer.
		final CTabFolder tab = (CTabFolder) getContainer();
		tab.setBorderVisible(true);
		tab.setTabPosition(SWT.TOP);
		tab.setUnselectedCloseVisible(false);
		tab.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		// Page indices follow this order; with no paid tier Overview is 0, Fields 1, Parent/Child
		// 2, Record Count 3 and Data 4, while a paid license inserts Docs at 1 and shifts the rest
		// by one.
		addPageInternal("Overview", "icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png",
				new ObjectOverviewWidget(tab, this.conn, sobjName));

		if (LicenseLimits.instance.isPaid()) {
			addPageInternal("Docs", "icons2/web_app.png", new ObjectDocsWidget(tab, sobjName));
		}

		addPageInternal("Fields", "icons2/codeAssistantField.png",
				fieldsWidget = new FieldsWidget(tab, this.conn, sobjName));

		addPageInternal("Parent/Child", "icons2/subtypes.png;icons2/subtypes_dark.png",
				parentChildWidget = new ParentChildFieldsWidget(tab, this.conn, sobjName));

		addPageInternal("Record Count", "icons2/show_empty_superglobals.png",
				new ObjectRecordCountWidget(tab, this.conn, sobjName));

		addPageInternal("Data", "icons2/DataTables.png", new ObjectDataTab(tab, this.conn, sobjName));

		if (LicenseLimits.instance.isPaid()) {
			addPageInternal("Search", "icons2/dataSchema.png",
					new GlobalSearchWidget(tab, this.conn, false, false,
							Dtils.listOf(this.conn.getSobjectSummary(this.sobjName)), false));
			addPageInternal("List Views", "icons2/listFiles.png", new ListViewsWidget(tab, this.conn, sobjName));
			addPageInternal("Object Limits", "icons2/abstractClass.png",
					new ObjectLimitsWidget(tab, this.conn, sobjName, false));
		}

		if (LicenseLimits.instance.isProPlus()) {
			addPageInternal("Record Types", "icons2/stream_debugger.png", new RecordTypesWidget(tab, this.conn, sobjName));
			addPageInternal("Triggers", "icons2/startMemoryProfile.png", new ObjectTriggersWidget(tab, this.conn, sobjName));
			addPageInternal("Workflow Rules", "icons2/interTypes.png;icons2/interTypes_dark.png",
					new ObjectWorkflowRulesWidget(tab, this.conn, sobjName));
			addPageInternal("Validation Rules", "icons2/checkConstraint.png",
					new ValidationRulesWidget(tab, this.conn, sobjName));
			addPageInternal("Page Layouts", "icons2/project.png", new PageLayoutsWidget(tab, this.conn, sobjName));
		}

		if (LicenseLimits.instance.isEnterprise()) {
			// Objects missing from the access-enabled reference list that are neither custom data
			// nor custom settings get an error text in place of the CompareProsetsWidget, so the
			// Security tab always exists on an enterprise license.
			if (!SfdcRefData.INSTANCE.isAccessEnabledObject(sobjName)
					&& !object.isCustomDataObject() && !object.isCustomSettingsObject()) {
				addPageInternal("Security", "icons2/readonly.png;icons2/readonly_dark.png",
						new ErrorText(tab, "Object '" + object.getName() + "' doesn't support Security settings"));
			} else {
				addPageInternal("Security", "icons2/readonly.png;icons2/readonly_dark.png",
						new CompareProsetsWidget(tab, null, this.conn, sobjName, null, true));
			}
		}

		{
			// Zero margins and spacing put the tabs and summary flush against each other,
			// replacing the default-margin grid set in createPageContainer.
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			gridLayout.verticalSpacing = 0;

			parent.setLayout(gridLayout);
		}

		// Opens the tab the input asks for, falling back to Fields; the sub value is passed as
		// null, so only the page is chosen here.
		setTab(Dtils.firstNotNull(input.getTab(), ObjectEditorTab.fields), null);
	}

	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);

		Pair<String, Control> info = pageToWidgetMap.get(newPageIndex);
		if (info != null && info.getRight() instanceof Initable) {
			((Initable) info.getRight()).init();
		}
	}

	/**
	 * Adds the control as a page and passes the image string unchanged to UIResources. It records
	 * the page in both maps; a repeated label would overwrite the earlier labelToPageMap entry.
	 */
	private int addPageInternal(String label, String image, Control control) {
		int pageIndex = addPage(control);
		setPageImage(pageIndex, UIResources.getImage(image));
		setPageText(pageIndex, label);

		labelToPageMap.put(label, pageIndex);
		pageToWidgetMap.put(pageIndex, new Pair<>(label, control));

		return pageIndex;
	}

	/**
	 * The editor keeps no unsaved state, so saving does nothing and Save As is refused.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * A null tab is ignored. view_data and search_data both open the Data page. fields opens
	 * Fields and selects subValue only when it is an SobjectField. parent_fields and child_fields
	 * open Parent/Child and pass the constant on.
	 */
	public void setTab(ObjectEditorTab tab, Object subValue) {
		if (tab == null)
			return;

		if (tab.isViewData()) {
			setActivePage("Data");
		} else if (tab.isFields()) {
			setActivePage("Fields");
			if (subValue instanceof SobjectField) {
				fieldsWidget.setField((SobjectField) subValue);
			}
		} else if (tab.isSearchData()) {
			setActivePage("Data");
		} else if (tab == ObjectEditorTab.parent_fields || tab == ObjectEditorTab.child_fields) {
			setActivePage("Parent/Child");
			parentChildWidget.setTab(tab);
		}
	}

	/**
	 * An unknown label, such as a page skipped for the license tier, leaves the active page
	 * unchanged.
	 */
	private void setActivePage(String label) {
		Integer page = labelToPageMap.get(label);
		if (page != null) {
			setActivePage(page);
		}
	}

	/**
	 * The summary is disposed first, then each page control, and only then the superclass part.
	 */
	@Override
	public void dispose() {
		Utils.dispose(summaryWidget);
		for (Pair<String, Control> control : pageToWidgetMap.values()) {
			control.getRight().dispose();
		}
		super.dispose();
	}

	@Override
	public Connection getConnection() {
		return object.getConnection();
	}

}
