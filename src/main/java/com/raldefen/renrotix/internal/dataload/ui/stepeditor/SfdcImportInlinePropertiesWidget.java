/*
 * Edits the target object of a Salesforce import step, plus the upsert key field for upsert loads,
 * and stores them in props as sobject and upsert_field. The object combo lists only the objects
 * from the connection whose permissions fit the load type. For upsert loads, choosing an object
 * loads its details and refills the upsert field combo, with Id preselected. syncModelToUi then
 * restores the saved choices over those defaults. validate requires an object, and also an upsert
 * field when the load type is upsert.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ObjectFilterType;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.widgets.ComboObjectPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SfdcImportInlinePropertiesWidget extends InlinePropertiesEditor {

	private Connection conn;
	private PropertiesBase<?> props;
	private ComboObjectPicker objectPicker;
	/**
	 * A cache of every object summary from the connection, loaded on first use. It is null until
	 * then, and it stays null when there is no connection.
	 */
	private List<SobjectSummary> sobjects;
	private KeyValueCombo upsertFieldPicker;
	/**
	 * Must be assigned before the object picker is built, because building the list calls
	 * isSobjectApplicable, which reads this field.
	 */
	private DataloadType dlType;


	public SfdcImportInlinePropertiesWidget(Composite parent, Connection conn, DataloadType dlType, PropertiesBase<?> props,  Runnable changeListener, Consumer<Message> errorHandler) {
		super(parent, props, changeListener, errorHandler   );

		this.conn = conn;
		this.dlType = dlType;
		this.props = props;

		setLayout(new GridLayout(2, false));

		Label lblQuery = new Label(this, SWT.NONE);
		lblQuery.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblQuery.setText("Object"); //$NON-NLS-1$

		// This::handleSobjectChange is passed as the selection callback, so each object choice
		// refreshes the upsert field list.
		objectPicker = new ComboObjectPicker( this, ObjectFilterType.insert, getApplicableSobjects(), null, this::handleSobjectChange);
		objectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		if(dlType.isUpsert()) {
			Label lblUpsert = new Label(this, SWT.NONE);
			lblUpsert.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			lblUpsert.setText("Upsert Field"); //$NON-NLS-1$
			upsertFieldPicker = new KeyValueCombo(this, new HashMap<>(), null);
			upsertFieldPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Fills the upsert fields for whatever object the picker starts with. It can only run
			// after upsertFieldPicker exists, which is why it comes after the combo is created.
			handleSobjectChange(objectPicker.getSobject());
		}

		syncModelToUi();
	}

	/**
	 * A null connection gives an empty list instead of null. Each call filters the cached list
	 * again by the current load type.
	 */
	private List<SobjectSummary> getApplicableSobjects() {
		if( sobjects == null) {
			sobjects = conn == null ? null : conn.getSobjects(false).getSobjects();
		}

		if( sobjects != null) {
			return sobjects.stream().filter( this::isSobjectApplicable).collect(Collectors.toList());
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Insert, update, upsert and delete loads also let custom metadata objects through, whatever
	 * their permission flags say. Undelete and purge loads check only undeletable or deletable.
	 * Any other load type accepts every object. For example, an upsert load lists an object that
	 * is updateable but not createable.
	 */
	private boolean isSobjectApplicable(SobjectSummary summ) {
		if(dlType.isInsert()) {
			if( summ.isCreateable() || summ.isCustomMetadataObject()) { 
				return true;
			} else {
				return false;
			}
		} else if(dlType.isUpdate()) {
			if( summ.isUpdateable() || summ.isCustomMetadataObject()) { 
				return true;
			} else {
				return false;
			}
		} else if(dlType.isUpsert()) {
			if( summ.isCreateable() || summ.isUpdateable() || summ.isCustomMetadataObject()) { 
				return true;
			} else {
				return false;
			}
		} else if(dlType.isDelete()) {
			if( summ.isDeletable() || summ.isCustomMetadataObject()) { 
				return true;
			} else {
				return false;
			}
		} else if(dlType.isUndelete()) {
			return summ.isUndeletable();
		} else if(dlType.isPurge()) {
			return summ.isDeletable();
		} else {
			return true;
		}
	}

	private void handleSobjectChange(SobjectSummary summ) {
		// A null selection, or any load type other than upsert, leaves the upsert combo as it is.
		if(dlType.isUpsert() && summ != null) {
			SobjectDetails sobj = conn.getSobjectInProgress(summ.getName()) ;
			
			Map<String, String> upsertFields = null;
			if(sobj.isCustomMetadataObject()) {
				// Custom metadata objects get the single key DeveloperName, used as both label and
				// value. Other objects use their reported upsert fields, each mapped to itself.
				// Collectors.toMap throws if two of those fields have the same name.
				upsertFields = Dtils.mapOf( "DeveloperName", "DeveloperName");
			} else {			
				upsertFields = 
					sobj.getUpsertFields().stream().collect(Collectors.toMap( field-> field.getName(), field-> field.getName()));
			}

			// Setting "Id" afterwards makes it the default choice whenever the field list is
			// rebuilt.
			upsertFieldPicker.setItems( upsertFields );

			// mark id as default selected one
			upsertFieldPicker.setText("Id");
		}
	}

	private void syncModelToUi() {
		String sobject = props.getString("sobject"); //$NON-NLS-1$
		// A blank stored object leaves the picker on its initial state.
		if(StringUtils.isNotBlank(sobject)) {
			SobjectSummary summ = conn.getSobjectSummary(sobject);
			objectPicker.setSobject(summ);
		}

		// Applied after the object so that a stored upsert field replaces the "Id" default set by
		// handleSobjectChange.
		if(dlType.isUpsert()) {
			String upsertField = props.getString("upsert_field"); //$NON-NLS-1$
			upsertFieldPicker.setText(upsertField);
		}

	}

	@Override
	protected void checkSubclass() {
		//allow subclassing
	}

	@Override
	protected void syncUiToModel() {
		props.setString("sobject", objectPicker.getSobject() == null ? null : objectPicker.getSobject().getName());  //$NON-NLS-1$
		
		// Non-upsert loads write null, which clears any upsert field left over from an earlier
		// load type.
		props.setString("upsert_field", dlType.isUpsert() ? upsertFieldPicker.getText() : null ); //$NON-NLS-1$
	}

	@Override
	public boolean validate() {
		// The object is checked first, so an upsert load with neither value set reports only the
		// missing object.
		if( objectPicker.getSobject() == null) {
			feedbackHandler.accept(Message.error("Please select sobject to import data into")); //$NON-NLS-1$
			objectPicker.setFocus();
			return false;
		} 
		
		if(dlType.isUpsert() && StringUtils.isBlank(upsertFieldPicker.getText())) {
			feedbackHandler.accept(Message.error("Please select a Upsert field"));
			upsertFieldPicker.setFocus();
			return false;
		}
		
		return true;
	}

}
