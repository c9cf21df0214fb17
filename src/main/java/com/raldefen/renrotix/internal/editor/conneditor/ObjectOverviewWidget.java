/*
 * Shows an overview of one object in a connection: its connection name, labels, type, creator,
 * last modifier, CRUD string, field and relationship counts, and description, with a Properties
 * tab below. The constructor stores only the connection and the object name. init() builds
 * everything once through createControls(), which loads the SobjectDetails into the sobj field
 * before anything else. getCreated(), getModified() and getOverviewProps() all read that field, so
 * they only work after it is loaded.
 */
package com.raldefen.renrotix.internal.editor.conneditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.widgets.PropertiesWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectUrls;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ObjectOverviewWidget extends RfeMarginComposite implements Initable {

	/**
	 * Null until createControls() loads it; all value-building helpers dereference it.
	 */
	private SobjectDetails sobj;
	private boolean initDone;
	private String sobjName;
	private Connection conn;
	
	public ObjectOverviewWidget(Composite parent, Connection conn, String sobjName) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.sobjName = sobjName;
	}
	
	private void createTabs(Composite comp, Connection conn, String sobject) {
		RfeTabFolder tabFolder = new RfeTabFolder(comp);
		// Spans all six grid columns and grabs the extra space in both directions, so the tab area
		// takes the rest of the widget below the field rows.
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		
		tabFolder.addTab("Properties", "icons2/properties.png;icons2/properties_dark.png", 
				new PropertiesWidget(tabFolder, conn, getOverviewProps()));
				
		tabFolder.setSelection("Properties");
	}
	
	/**
	 * Returns "<creator name> on <formatted created date>" when a creator name is present. With a
	 * blank name it returns null, and the date is ignored.
	 */
	private String getCreated() {
		if(Dtils.isNotBlank(sobj.getCreatedByName())) {
			return new StringBuilder(sobj.getCreatedByName())
				.append(" on ")
				.append(Utils.formatDateTimeForDisplay(sobj.getCreatedDate())).toString();
		} 
		return null;
	}
	
	/**
	 * Works like getCreated() but uses the last-modified name and date. It returns null when the
	 * name is blank.
	 */
	private String getModified() {
		if(Dtils.isNotBlank(sobj.getLastModifiedByName())) {
			return new StringBuilder(sobj.getLastModifiedByName())
				.append(" on ")
				.append(Utils.formatDateTimeForDisplay(sobj.getLastModifiedDate())).toString();
		} 
		return null;
	}
	
	/**
	 * Alternating key and value arguments build the tab's property map. Boolean flags go in as
	 * they are, and the object type uses its category's UI label. The URL entries read from
	 * sobj.getUrls().
	 */
	private Map<String, Object> getOverviewProps() {
		SobjectUrls urls = sobj.getUrls();
		return Dtils.mapOf(
				"Label", sobj.getLabel(),
				"Api", sobj.getName(), 
				"Object Type", sobj.getObjectCategory().getUILabel(), 
				"CRUD", sobj.getCrud(), 
				"Description", sobj.getDescription(),
				"Documentation", sobj.getDocumentation(),
				"Plural Label", sobj.getLabelPlural(),
				"Key Prefix", sobj.getKeyPrefix(),
				"Url New", urls.getUiNewRecord(),
				"Url Detail", urls.getUiDetailTemplate(),
				"Url Edit", urls.getUiEditTemplate(),
				"Activatable", sobj.isActivateable(),
				"Compact Layoutable", sobj.isCompactLayoutable(),
				"Search Layoutable", sobj.isSearchLayoutable(),
				"Deprecated and Hidden", sobj.isDeprecatedAndHidden(),
				"Feed Enabled", sobj.isFeedEnabled(),
				"Layoutable", sobj.isLayoutable(),
				"Lookup Layoutable", sobj.isLookupLayoutable(),
				"MRU Enabled", sobj.isMruEnabled(),
				"Listviewable", sobj.isListviewable(),
				"Mergeable", sobj.isMergeable(),
				"Replicatable", sobj.isReplicateable(),
				"Retrieveable", sobj.isRetrieveable(),
				"Searchable", sobj.isSearchable(),
				"Triggerable", sobj.isTriggerable(),
				"Undeletable", sobj.isUndeletable(),
				"Tooling API Object", sobj.isInitializedViaToolingApi()
			);
	}

	/**
	 * The empty body means no subclass check runs when this widget is constructed.
	 */
	@Override
	protected void checkSubclass() {
	}

	private void createControls() {
		// Loaded first because every field value below, and the tab's property map, read sobj.
		sobj = conn.getSobjectInProgress(sobjName);
		
		// Six columns make the grid alternate rows of six header labels and six read-only fields
		// below them, so the order of creation decides which field sits under which label.
		setLayout(new GridLayout(6, false));
		Label lblConnection = new Label(this, SWT.NONE);
		lblConnection.setText("Connection");
		
		Label lblLabel = new Label(this, SWT.NONE);
		lblLabel.setText("Label");
		
		Label lblApi = new Label(this, SWT.NONE);
		lblApi.setText("API");
		
		Label lblType = new Label(this, SWT.NONE);
		lblType.setText("Type");
		
		Label lblCreated = new Label(this, SWT.NONE);
		lblCreated.setText("Created");
		
		Label lblModified = new Label(this, SWT.NONE);
		lblModified.setText("Modified");
		
		RfeText txtConnection = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				TypeUtils.toString(conn.getName()));
		// The connection's own colour is used as the text colour of its name.
		txtConnection.setForeground(conn.getSwtColor());
		
		RfeText txtLabel = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				sobj.getLabel());
		
		RfeText txtApi = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				sobj.getName());
		
		RfeText txtType = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				sobj.getObjectCategory().getUILabel());
		
		RfeText txtCreated = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				getCreated());
		
		RfeText txtModified = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				getModified());
		
		Label lblDb = new Label(this, SWT.NONE);
		lblDb.setText("DB (C=Create, R=Read, U=Update, D=Delete)");
		
		Label lblStandardFields = new Label(this, SWT.NONE);
		lblStandardFields.setText("Standard Fields");
		
		Label lblCustomFields = new Label(this, SWT.NONE);
		lblCustomFields.setText("Custom Fields");
		
		Label lblParentFields = new Label(this, SWT.NONE);
		lblParentFields.setText("Parent Fields");
		
		Label lblChildFields = new Label(this, SWT.NONE);
		lblChildFields.setText("Child Fields");
		
		Label lblRecordTypes = new Label(this, SWT.NONE);
		lblRecordTypes.setText("Record Types");
		
		RfeText txtDb = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				sobj.getCrud());
		
		RfeText txtStandardFields = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				TypeUtils.toString(sobj.getStats().getStandardFields()));
		
		RfeText txtCustomFields = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				TypeUtils.toString(sobj.getStats().getCustomFields()));
		
		RfeText txtParentFields = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				TypeUtils.toString(sobj.getStats().getParentRels()));
		
		RfeText txtChildFields = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				TypeUtils.toString(sobj.getStats().getChildRels()));
		
		RfeText txtRecordTypes = new RfeText(this, SWT.BORDER | SWT.READ_ONLY, 
				TypeUtils.toString(sobj.getStats().getRecordTypes()));
		
		Label lblDescription = new Label(this, SWT.NONE);
		lblDescription.setText("Description");
		// These two empty labels, and the two after Documentation, fill columns so that
		// Documentation starts at column 4, above the second text box.
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		Label lblDocumentation = new Label(this, SWT.NONE);
		lblDocumentation.setText("Documentation");
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		LongText txtDesc = new LongText(this, true, true, false, true, sobj.getDescription());
		// Each long text spans three columns, so the description and documentation boxes share the
		// row side by side. The 50-pixel height hint keeps them short.
		GridData descGd = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
		descGd.heightHint = 50;
		txtDesc.setLayoutData(descGd);
		
		LongText txtDocs = new LongText(this, true, true, false, true, sobj.getDocumentation());
		GridData docsGd = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
		docsGd.heightHint = 50;
		txtDocs.setLayoutData(docsGd);
		
		createTabs(this, conn, sobjName);
	}

	@Override
	public void init() {
		// The controls are built only on the first call; later calls do nothing.
		if(!initDone) {
			createControls();
			layout();
			initDone = true;
		}
	}
	
}
