/*
 * Implements an Eclipse editor that searches a connection's object schema for fields whose label,
 * API name, picklist values, formula or help text match a wildcard pattern, filtered by object
 * scope, field scope and field type. createPartControl builds the form and a results table.
 * search() validates the scope checkboxes and makes sure the connection is connected and the
 * object group has details, passing search() as the callback for each. It then matches fields of
 * objects whose details are already loaded and hands the rest to a background job whose callbacks
 * add further matches. Results accumulate in matchedFields, which also backs the table viewer.
 * Each search installs a fresh searching flag so callbacks from a superseded job are ignored.
 */
package com.raldefen.renrotix.ui.editor.searchfields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.ComboHistory;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.queryeditor.CancellableStatusWidget;
import com.raldefen.renrotix.internal.job.ComponentGroupDetailsReaderJob;
import com.raldefen.renrotix.internal.job.MultipleObjectComponentDetailsReaderCallback;
import com.raldefen.renrotix.internal.job.MultipleObjectComponentDetailsReaderJob;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.RfeEditorPart;
import com.raldefen.renrotix.ui.model.Component;
import com.raldefen.renrotix.ui.model.ComponentGroup;
import com.raldefen.renrotix.ui.model.ObjectComponent;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchFieldsEditor extends RfeEditorPart {

	public static final String ID = "com.raldefen.ui.editor.searchfields.SearchFieldsEditor";

	private Combo cboType;
	private TableViewer tableViewer;
	/**
	 * Result rows; this same list instance is set as the viewer input, cleared at the start of
	 * each search and appended to as fields match, so its size is the count reported in the final
	 * status.
	 */
	private List<MatchedField> matchedFields = new ArrayList<MatchedField>();
	/**
	 * Replaced with a new instance on every search. The job callbacks capture the instance current
	 * when they were created, so setting that old instance to false silences them once a newer
	 * search begins.
	 */
	private AtomicBoolean searching = new AtomicBoolean();
	private CancellableStatusWidget lblStatus;
	/**
	 * Last background job created to load object details; cancelSearch cancels it, and it is never
	 * reset to null.
	 */
	private MultipleObjectComponentDetailsReaderJob searchJob;
	private Button chkCustomSettings;
	private Button chkStandardObjects;
	private Button chkCustomObjects;
	private Button chkCustomFields;
	private Button chkStandardFields;
	private ComboConns connectionWidget;
	private Label lblFieldArea;
	private Button chkLabel;
	private Button chkApi;
	private Button chkPicklist;
	private Button chkHelp;
	private Button chkFormula;
	private ExpandableComposite searchScope;
	private Composite compScope;
	private Composite container;
	private ComboHistory cboSearch;
	private ComboHistory cboObject;
	private Menu menuSearch;
	private MenuItem mntmClearSearchHistory;
	private Menu menuObject;
	private MenuItem mntmClearObjectHistory;

	public SearchFieldsEditor() {
		this.setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/schema_search.png")); //$NON-NLS-1$ //$NON-NLS-2$
		this.setPartName("Search Schema");
	}

	@Override
	public void createPartControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		// Five columns; the empty Labels created below only fill cells so each row's widgets land
		// in the intended columns.
		container.setLayout(new GridLayout(5, false));
		
		Label lblConnection = new Label(container, SWT.NONE);
		lblConnection.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD)); //$NON-NLS-1$
		lblConnection.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblConnection.setText("Connection");
		connectionWidget = new ComboConns(container);
		connectionWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		connectionWidget.setConnection(ConnectionService.INSTANCE.getCurrentConnection());
		// Third cell of the first row, so the object label and combo take the fourth and fifth
		// cells.
		new Label(container, SWT.NONE);
		
		Label lblObject = new Label(container, SWT.NONE);
		lblObject.setToolTipText("Enter the Object filter text. You can use * and ? wildsearch characters. To clear the previous search history, right click this label and select Clear History.");
		lblObject.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblObject.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblObject.setText("Object Label or API");
		
		menuObject = new Menu(lblObject);
		lblObject.setMenu(menuObject);
		
		mntmClearObjectHistory = new MenuItem(menuObject, SWT.NONE);
		mntmClearObjectHistory.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				cboObject.clearHistory();
			}
		});
		mntmClearObjectHistory.setText("Clear History");
		
		// Its text is the wildcard pattern that isObjectLabelNameMatches tests against each
		// object's label and full name.
		cboObject = new ComboHistory(container, "ObjectFilterText", null);
		cboObject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblSearchText = new Label(container, SWT.NONE);
		lblSearchText.setToolTipText("Enter the field search text. You can use * and ? wildsearch characters. To clear the previous search history, right click this label and select Clear History.");
		lblSearchText.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblSearchText.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSearchText.setText("Search Text");
		
		menuSearch = new Menu(lblSearchText);
		lblSearchText.setMenu(menuSearch);
		
		mntmClearSearchHistory = new MenuItem(menuSearch, SWT.NONE);
		mntmClearSearchHistory.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				cboSearch.clearHistory();
			}
		});
		mntmClearSearchHistory.setText("Clear History");
		
		// Its text is the wildcard pattern isMatches applies to each selected field search area.
		cboSearch = new ComboHistory(container, "FieldSearchText", null);
		cboSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(container, SWT.NONE);
		
		Label lblType = new Label(container, SWT.NONE);
		lblType.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblType.setText("Field Type");

		cboType = new Combo(container, SWT.READ_ONLY);
		// The empty first item means no type filter. Any other item is matched as a prefix of the
		// field's extended type, so "Text" also accepts "Text Area" and "Text Area Long".
		cboType.setItems(new String[] {"", "Boolean", "Currency", "Date", "Datetime", "Double", "Email", "Formula", 
				"Integer", "Lookup", "Master/Detail", "Multipicklist", "Number", "Percent", "Phone", "Picklist", "Text", 
				"Text Area", "Text Area Long", "Text Area Rich", "URL"});
		cboType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		searchScope = new ExpandableComposite(container, SWT.NONE, ExpandableComposite.TWISTIE);
		// Expanding or collapsing changes the section's height, so the outer container is laid out
		// again to move the button and table.
		searchScope.addExpansionListener(new IExpansionListener() {

			@Override
			public void expansionStateChanging(ExpansionEvent e) {
			}

			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				container.layout();
			}
		});
		searchScope.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		searchScope.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));
		searchScope.setText("Search Scope");
		
		compScope = new Composite(searchScope, SWT.NONE);
		searchScope.setClient(compScope);
		// Six columns: columns 1, 3 and 5 hold the object scope, field scope and search area
		// checkboxes, columns 0, 2 and 4 hold their headings, and empty Labels pad the rest.
		compScope.setLayout(new GridLayout(6, false));
		
		Label lblObjectScope = new Label(compScope, SWT.NONE);
		lblObjectScope.setSize(74, 15);
		lblObjectScope.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblObjectScope.setText("Object Scope");

		chkStandardObjects = new Button(compScope, SWT.CHECK);
		chkStandardObjects.setSize(111, 16);
		chkStandardObjects.setSelection(true);
		chkStandardObjects.setText("Standard Objects");

		Label lblFieldScope = new Label(compScope, SWT.NONE);
		lblFieldScope.setSize(63, 15);
		lblFieldScope.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblFieldScope.setText("Field Scope");

		chkStandardFields = new Button(compScope, SWT.CHECK);
		chkStandardFields.setSize(101, 16);
		chkStandardFields.setSelection(true);
		chkStandardFields.setText("Standard Fields");
		
		lblFieldArea = new Label(compScope, SWT.NONE);
		lblFieldArea.setSize(96, 15);
		lblFieldArea.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblFieldArea.setText("Field Search Area");

		chkLabel = new Button(compScope, SWT.CHECK);
		chkLabel.setSize(49, 16);
		chkLabel.setSelection(true);
		chkLabel.setText("Label");
		// Padding under the "Object Scope" heading starts the second row, putting Custom Objects
		// under Standard Objects.
		new Label(compScope, SWT.NONE);

		chkCustomObjects = new Button(compScope, SWT.CHECK);
		chkCustomObjects.setSize(106, 16);
		chkCustomObjects.setSelection(true);
		chkCustomObjects.setText("Custom Objects");
		new Label(compScope, SWT.NONE);

		chkCustomFields = new Button(compScope, SWT.CHECK);
		chkCustomFields.setSize(96, 16);
		chkCustomFields.setSelection(true);
		chkCustomFields.setText("Custom Fields");
		new Label(compScope, SWT.NONE);

		chkApi = new Button(compScope, SWT.CHECK);
		chkApi.setSize(39, 16);
		chkApi.setSelection(true);
		chkApi.setText("API");
		new Label(compScope, SWT.NONE);

		chkCustomSettings = new Button(compScope, SWT.CHECK);
		chkCustomSettings.setSize(108, 16);
		chkCustomSettings.setSelection(true);
		chkCustomSettings.setText("Custom Settings");
		// Three padding cells put Picklist Values in the last column under API.
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);

		chkPicklist = new Button(compScope, SWT.CHECK);
		chkPicklist.setSize(95, 16);
		chkPicklist.setSelection(true);
		chkPicklist.setText("Picklist Values");
		// Five padding cells per row keep Formula and Help Text in the last, search-area column.
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);

		chkFormula = new Button(compScope, SWT.CHECK);
		chkFormula.setSize(65, 16);
		chkFormula.setSelection(true);
		chkFormula.setText("Formula");
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);
		new Label(compScope, SWT.NONE);

		chkHelp = new Button(compScope, SWT.CHECK);
		chkHelp.setSize(71, 16);
		chkHelp.setSelection(true);
		chkHelp.setText("Help Text");

		Button btnSearch = new Button(container, SWT.NONE);
		btnSearch.addSelectionListener(new RfeSelectionAdapter() {
			
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				search();
			}
		});
		btnSearch.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/tick.png")); //$NON-NLS-1$ //$NON-NLS-2$
		GridData gd_btnSearch = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_btnSearch.widthHint = 100;
		btnSearch.setLayoutData(gd_btnSearch);
		btnSearch.setText("Search");
		// Fill the remaining four cells of the button's row so the status label starts a new row.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblSearchStatus = new Label(container, SWT.NONE);
		lblSearchStatus.setText("Search Status:");
		
		lblStatus = new CancellableStatusWidget(container);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		// Cancelling from the status widget cancels the running details job; matches already added
		// stay in the table.
		lblStatus.setCancelCallback(() -> cancelSearch());
		
		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		Table table = tableViewer.getTable();
		// A double click on a row calls openField with the current selection.
		table.addMouseListener(Utils.mouseDoubleClick(e -> openField()));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 2));
		// The input is the matchedFields list, so each element is a MatchedField, which every
		// column provider below casts to.
		tableViewer.setContentProvider(new ArrayContentProvider());
		
		Utils.createTableViewerColumn(tableViewer, "Object Label", 200, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((MatchedField) element).getObject().getLabel();
			}
			
			@Override
			public Image getImage(Object element) {
				return null;
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Object API", 200, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((MatchedField) element).getObject().getFullName();
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Match Areas", 150, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Lists the areas that matched, for example "Label, API".
				return StringUtils.join(((MatchedField) element).getMatchAreas(), ", ");
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Field Label", 200, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((MatchedField) element).getField().getLabel();
			}
			
			@Override
			public Image getImage(Object element) {
				return ImageProvider.getImage(((MatchedField) element).getField());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Field API", 200, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((MatchedField) element).getField().getName();
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Field Type", 75, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((MatchedField) element).getField().getTypeExtended();
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Help Text", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((MatchedField) element).getField().getInlineHelpText();
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Relationship Name", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((MatchedField) element).getField().getRelationshipName();
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Parent Object", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// ArrayUtils.toString renders the array as "{A,B}", or "{}" for null, so stripping
				// the braces leaves "A,B" or an empty cell.
				String parents = ArrayUtils.toString(((MatchedField) element).getField().getReferenceTo());
				parents = StringUtils.replace(parents, "{", "");
				parents = StringUtils.replace(parents, "}", "");
				return parents;
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Custom Field?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isCustom());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Autonumber?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isAutoNumber());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Calculated?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isCalculated());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Case Sensitive?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isCaseSensitive());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Defaulted on Create?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isDefaultedOnCreate());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Deprecated?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isDeprecatedAndHidden());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "External Id?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isExternalId());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Unique?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isUnique());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Dependent Picklist?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isDependentPicklist());
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Name Field?", 100, 1, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Utils.decodeBoolean(((MatchedField) element).getField().isNameField());
			}
		});
	}

	protected void openField() {
		MatchedField matchedField = (MatchedField)Utils.getSelection(tableViewer);
	}

	/**
	 * No effect before the first job has been scheduled; otherwise cancels the last job, even if
	 * it already finished.
	 */
	protected void cancelSearch() {
		if(searchJob != null) {
			searchJob.cancel();
		}
	}

	/**
	 * Returns whatever the connection combo currently holds, which may be null.
	 */
	public Connection getSelectedConnection() {
		return connectionWidget.getConnection();
	}

	public void selectConnection(Connection connection) {
		connectionWidget.setConnection(connection);
	}

	/**
	 * Validation order is object scope, field scope, then search area. Each failure shows an
	 * error, expands the scope section, relays out the container and focuses the first checkbox of
	 * the offending group.
	 */
	protected void search() {
		if(!chkCustomObjects.getSelection() && !chkStandardObjects.getSelection() && !chkCustomSettings.getSelection()) {
			Utils.showError("Objects Scope is required", "Please select atleast one Objects scope.");
			searchScope.setExpanded(true);
			container.layout();
			chkCustomObjects.setFocus();
			return;
		}

		if(!chkCustomFields.getSelection() && !chkStandardFields.getSelection()) {
			Utils.showError("Fields Scope is required", "Please select atleast one fields scope.");
			searchScope.setExpanded(true);
			container.layout();
			chkCustomFields.setFocus();
			return;
		}
		
		if(!chkApi.getSelection() && !chkLabel.getSelection() && !chkPicklist.getSelection() && !chkHelp.getSelection() && !chkFormula.getSelection()) {
			Utils.showError("Field Search Area is Required", "Please select atleast one fields search area.");
			searchScope.setExpanded(true);
			container.layout();
			chkApi.setFocus();
			return;
		}
		
		// Cancel the previous job and turn off its flag before installing a new one, so late
		// callbacks from the old job return early instead of adding stale rows.
		cancelSearch();
		searching.set(false);
		searching = new AtomicBoolean(true);
		Connection connection = getSelectedConnection();
		if(connection == null) {
			Utils.showError("No Connection", "Please select a connection to perform the search. If there are no connections listed, try adding a new connection using 'Manage Connections' option.");
			return;
		}

		if(!connection.isConnected()) {
			// Connects first and passes search() as the callback, so the whole search, including
			// validation, runs again from the start.
			ExplorerView.getDefault().getDataProvider().connect(connection, () -> search());
			return;
		}
		
		// Clearing the list and resetting it as input empties the table before new matches arrive.
		matchedFields.clear();
		tableViewer.setInput(matchedFields);
		lblStatus.enableCancel();
		lblStatus.setStatus("Retrieving Objects List...");
		// Loads the object group inside a progress dialog with an unknown amount of work.
		ComponentGroup group = Utils.callInProgressDialog("Retrieving Objects List...", IProgressMonitor.UNKNOWN, m -> connection.getObjectComponentGroup());
		
		// Without group details the objects cannot be classified yet, so a reader job is scheduled
		// with search() as its callback and this pass stops here.
		if(!group.isDetailsAvailable()) {
			Utils.scheduleJob(this, new ComponentGroupDetailsReaderJob(group, () -> search(), null, false));
			return;
		}
		
		// details is available, get the object matches the object filter text
		List<ObjectComponent> detailsToBeRetrievedComponents = new ArrayList<>(); 
		List<? extends Component> objects = group.getComponents();
		// Each object is filtered by name pattern, then by scope. Objects with details are matched
		// at once; the others are queued for the background job.
		for(Component object : objects) {
			if(!isObjectLabelNameMatches(object)) continue;
			
			// check object scope options
			ObjectComponent objComp = (ObjectComponent)object;
			if(!isObjectScopeMatches(objComp)) continue;
			
			if(!object.isDetailsAvailable()) {
				detailsToBeRetrievedComponents.add((ObjectComponent)object);
				continue;
			} else {
				matchObjectFields((ObjectComponent)object);
			}
		}
		
		// The user is asked to confirm only when more than 10 objects need details: 11 triggers
		// the question, 10 does not. Declining finishes with the matches found so far.
		if(detailsToBeRetrievedComponents.size() > 10 && !Utils.openQuestion("Retrieve Details?", "Details of " + detailsToBeRetrievedComponents.size() + " more objects needs to be retrieved to complete the search. Are you sure you want to continue?")) {
			setFinalSearchStatus();
			return;
		}
		
		if(detailsToBeRetrievedComponents.size() > 0) {
			// Captures this search's flag so the callbacks can tell whether a newer search has
			// replaced it.
			final AtomicBoolean active = searching;
			searchJob  = new MultipleObjectComponentDetailsReaderJob(detailsToBeRetrievedComponents, false, new MultipleObjectComponentDetailsReaderCallback() {

				@Override
				public void startingToRetrieveDetails(ObjectComponent object, int total, int done) {
					if(!active.get()) return;
					// done counts objects already finished, so adding 1 shows the first as "1 of
					// N".
					lblStatus.setStatus("Retrieving details of " + object.getLabel() + " (" + (done + 1) + " of " + total + ")...");
				}

				@Override
				public void detailsRetrieved(ObjectComponent object, int total, int done) {
					if(!active.get()) return;
					matchObjectFields(object);
				}
				
				@Override
				public void completed() {
					if(!active.get()) return;
					// Only reached while active is true, and since every replacement turns the old
					// flag off first, searching is the same instance as active here.
					searching.set(false);
					setFinalSearchStatus();
				}
			});
			
			Utils.scheduleJob(this, searchJob);
		} else {
			// Every candidate object already had details, so the search finishes at once.
			searching.set(false);
			setFinalSearchStatus();
		}
	}

	private boolean isObjectLabelNameMatches(Component object) {
		// An object passes if the object pattern matches either its label or its full name.
		if(!Dtils.isMatchesWildCard(cboObject.getText(), object.getLabel()) && !Dtils.isMatchesWildCard(cboObject.getText(), object.getFullName())) return false;
		return true;
	}

	protected void setFinalSearchStatus() {
		lblStatus.disableCancel();
		lblStatus.setStatus("Matched " + matchedFields.size() + " fields.");
	}

	/**
	 * For each field the match areas are collected first, and only fields with at least one area
	 * then pass the type and scope filters. Each match goes into matchedFields for the count, and
	 * through tableViewer.add so the row appears without reloading the whole input.
	 */
	private void matchObjectFields(ObjectComponent object) {
		lblStatus.setStatus("Searching Object " + object.getLabel() + "...");
		for(SobjectField field : object.getSobjectDetails().getFields()) {
			
			// check the search string present in field Api, label, etc..
			List<String> matchAreas = isFieldSearchAreaMatches(field);
			if(matchAreas.isEmpty()) continue;

			if(!isFieldTypeMatches(field)) continue;
			
			if(!isFieldScopeMatches(field)) continue;
			
			// a matched field found... add it to the result set viewer
			MatchedField matchedField = new MatchedField(object, field, matchAreas);
			matchedFields.add(matchedField);
			tableViewer.add(matchedField);
			tableViewer.refresh(matchedField);
		}
	}
	
	/**
	 * Tests each selected area in a fixed order and returns the names that matched; an empty list
	 * means the field is skipped. For example, pattern "Acc*" against label "Account Name" and API
	 * "AccountId" gives ["Label", "API"].
	 */
	private List<String> isFieldSearchAreaMatches(SobjectField field) {
		List<String> matchAreas = new ArrayList<>();
		if(chkLabel.getSelection() && isMatches(field.getLabel())) {
			matchAreas.add("Label");
		}
		
		if(chkApi.getSelection() && isMatches(field.getName())) {
			matchAreas.add("API");
		}
		
		if(chkPicklist.getSelection() && isPicklistMatches(field.getPicklistValues())) {
			matchAreas.add("Picklist");
		}
		
		if(chkFormula.getSelection() && isMatches(field.getCalculatedFormula())) {
			matchAreas.add("Formula");
		}
		
		if(chkHelp.getSelection() && isMatches(field.getInlineHelpText())) {
			matchAreas.add("Help Text");
		}

		return matchAreas;
	}
	
	/**
	 * Returns true at the first entry whose value or label matches; an empty list gives false.
	 */
	private boolean isPicklistMatches(List<PicklistValue> picklistValues) {
		for(PicklistValue entry : picklistValues) {
			if(isMatches(entry.getValue()) || isMatches(entry.getLabel())) return true;
		}
		
		return false;
	}

	/**
	 * The pattern comes from the search combo, and the argument is the field text being tested.
	 */
	protected boolean isMatches(String searchText) {
		return Dtils.isMatchesWildCard(cboSearch.getText(), searchText);
	}
	
	private boolean isFieldScopeMatches(SobjectField field) {
		// A custom field is governed only by the Custom Fields checkbox and a standard field only
		// by Standard Fields.
		return field.isCustom() ? chkCustomFields.getSelection() : chkStandardFields.getSelection();
	}

	private boolean isObjectScopeMatches(ObjectComponent object) {
		// History and sharing objects are always excluded. Custom settings are tested before
		// custom data objects, so a custom setting depends only on the Custom Settings checkbox.
		if(object.isHistoryObject() || object.isSharingObject()) return false;
		//TODO: need to check is "share" object scope included? Need to check.
		if(object.isCustomSettings()) {
			return chkCustomSettings.getSelection();
		} else if(object.isCustomDataObject()) {
			return chkCustomObjects.getSelection();
		} else {
			return chkStandardObjects.getSelection();
		}
	}

	private boolean isFieldTypeMatches(SobjectField field) {
		if(StringUtils.isEmpty(cboType.getText())) return true;
		
		// Prefix test: with "Text" chosen, a field typed "Text Area Rich" passes, while "Phone"
		// does not.
		return field.getTypeExtended().startsWith(cboType.getText());
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		// Replaces the "Search Schema" name set in the constructor with the input's name.
		setPartName(input.getName());
	}

	@Override
	public boolean isDirty() {
		// The editor holds no savable state, so it is never dirty and both save methods do
		// nothing.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
