/*
 * Shows a read-only summary of a connection's org and logged-in user, with a Properties tab below
 * it that lists the full session details. Nothing is built in the constructor; init() does the
 * one-time build. It reads the session and the org info from the connection into fields, then
 * calls createControls(), which lays out labelled fields and hands a property map from
 * getOverviewProps() to the tab. The org info is fetched without blocking and may be absent, so
 * each place that reads it falls back to an empty OrgInfo.
 */
package com.raldefen.renrotix.internal.editor.conneditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgInfo;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.widgets.PropertiesWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ConnectionOverviewWidget extends RfeMarginComposite implements Initable {
	
	/**
	 * Connection supplied by the caller; session and org info are read from it only when init()
	 * runs.
	 */
	private Connection conn;
	private SfdcSession session;
	private OrgInfo orgInfo;
	/**
	 * Set after the first successful build, so repeated init() calls do not create a second set of
	 * controls.
	 */
	private boolean initDone;
	
	public ConnectionOverviewWidget(Composite parent, Connection conn) {
		super(parent);
		this.conn = conn;
	}
	
	@Override
	public void init() {
		// createControls() reads the session and orgInfo fields, so these assignments must come
		// before it.
		if(!initDone) {
			session = conn.getSfdcSession();
			orgInfo = conn.getOrgInfoNoBlock();
			// With no org info loaded yet, a blank OrgInfo is used so the org getters below are
			// not called on null.
			if(orgInfo == null) {
				orgInfo = new OrgInfo();
			}
			createControls();
			layout();
			initDone = true;
		}
	}

	private void createControls() {
		RfeFillingComposite comp = new RfeFillingComposite(this);
		// Ten columns hold five label-and-field pairs per row: the first five pairs form the org
		// row and the next five form the user row.
		comp.setLayout(new GridLayout(10, false));
		
		Label lblOrgId = new Label(comp, SWT.NONE);
		lblOrgId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOrgId.setText("Org Id");
		RfeText txtOrgId = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(orgInfo.getId()));
		
		Label lblOrgName = new Label(comp, SWT.NONE);
		lblOrgName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOrgName.setText("Org Name");
		RfeText txtOrgName = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(orgInfo.getName()));
		
		Label lblOrgType = new Label(comp, SWT.NONE);
		lblOrgType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOrgType.setText("Org Type");
		RfeText txtOrgType = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(orgInfo.getOrgType()));
		
		Label lblApiVersion = new Label(comp, SWT.NONE);
		lblApiVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblApiVersion.setText("Api Version");
		RfeText txtApiVersion = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, TypeUtils.toString(session.getVersion()));
		
		Label lblOrgNamespace = new Label(comp, SWT.NONE);
		lblOrgNamespace.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOrgNamespace.setText("Namespace");
		RfeText txtNamespace = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, orgInfo.getNamespace());
		
		Label lblUserId = new Label(comp, SWT.NONE);
		lblUserId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUserId.setText("User Id");
		RfeText txtUserId = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, session.getUserId());
		
		Label lblUser = new Label(comp, SWT.NONE);
		lblUser.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUser.setText("Name");
		RfeText txtName = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, getUser());
		
		Label lblUsername = new Label(comp, SWT.NONE);
		lblUsername.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUsername.setText("Username");
		RfeText txtUsername = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, session.getUsername());
		
		Label lblEmail = new Label(comp, SWT.NONE);
		lblEmail.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblEmail.setText("Email");
		RfeText txtEmail = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, session.getEmail());
		
		Label lblUserType = new Label(comp, SWT.NONE);
		lblUserType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUserType.setText("User Type");
		RfeText txtUserType = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, session.getUserType());
		
		Label lblSessionId = new Label(comp, SWT.NONE);
		lblSessionId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSessionId.setText("Session Id");
		RfeText sessionId = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, session.getSessionId());
		// Spanning 7 columns fills the third row to its 10 cells: 1 for the session label, 7 for
		// this field, then 1 each for the timezone label and its field.
		sessionId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1));
		
		// The same listener goes on both the label and the field, so either one copies the field's
		// current text and reports it in the status line.
		MouseListener newMouseDoubleClickListener = Utils.newMouseDoubleClickListener(() -> {
			Utils.copyToClipboard(sessionId.getText());
			Utils.setStatusInfo("Copied to Clipboard!");
		});
		sessionId.addMouseListener(newMouseDoubleClickListener );
		lblSessionId.addMouseListener(newMouseDoubleClickListener );
		
		Label lblTimezone = new Label(comp, SWT.NONE);
		lblTimezone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTimezone.setText("Timezone");
		RfeText txtTimezone = new RfeText(comp, SWT.BORDER | SWT.READ_ONLY, session.getTimezoneId());
		
		createTabs(comp);
	}
	
	/**
	 * Joins first and last name with a space, turning nulls into empty strings, then trims. For
	 * example, a null first name and "Smith" give " Smith", which trims to "Smith". Two nulls give
	 * an empty string.
	 */
	private String getUser() {
		return new StringBuilder(Dtils.emptyIfNull(conn.getSfdcSession().getFirstName()))
					.append(" ")
					.append(Dtils.emptyIfNull(conn.getSfdcSession().getLastName()))
					.toString()
					.trim();
	}

	private void createTabs(Composite comp) {
		RfeTabFolder tabFolder = new RfeTabFolder(comp);
		// Spans all 10 grid columns and grabs the extra space on both axes, so the tab area fills
		// everything below the three field rows.
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 10, 1));
		
		tabFolder.addTab("Properties", "icons2/properties.png;icons2/properties_dark.png", 
				new PropertiesWidget(tabFolder, conn, getOverviewProps()));
				
		tabFolder.setSelection("Properties");
	}
	
	/**
	 * Reads the session and org info from the connection again instead of using the fields, with
	 * the same empty-OrgInfo fallback. Keys and values alternate in the mapOf call. "Org Id" here
	 * comes from the session, while the field at the top uses orgInfo.getId().
	 */
	private Map<String, Object> getOverviewProps() {
		SfdcSession session = conn.getSfdcSession();
		OrgInfo orgInfo = conn.getOrgInfoNoBlock();
		if(orgInfo == null) {
			orgInfo = new OrgInfo();
		}
		
		return Dtils.mapOf(
					"User Id", session.getUserId(), 
					"Apex Url", session.getApexUrl(), 
					"Email", session.getEmail(), 
					"First Name", session.getFirstName(),
					"Instance Id", session.getInstanceId(),
					"Instance Url", session.getServerUrl(),
					"Language", session.getLanguage(),
					"Last Name", session.getLastName(),
					"Locale", session.getLocale(),
					"Metadata Url", session.getMetadataUrl(),
					"Org Id", session.getOrgId(),
					"Org Name", orgInfo.getName(),
					"Org Type", orgInfo.getOrgType(),
					"Namespace", orgInfo.getNamespace(),
					"Partner Url", session.getPartnerUrl(),
					"Rest Url", session.getRestUrl(),
					"Session Id", session.getSessionId(),
					"Timezone Id", session.getTimezoneId(),
					"User Id", session.getUserId(),
					"Username", session.getUsername(),
					"User Type", session.getUserType(),
					"Version", session.getVersion()
				);
	}
	
}
