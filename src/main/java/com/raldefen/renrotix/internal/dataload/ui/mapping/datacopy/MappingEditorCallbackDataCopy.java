/*
 * Supplies the mapping editor with field lists for one data copy object. Input fields come from
 * the source object on the source connection. Output fields come from the target object on the
 * target connection, or are the source fields again when there is no target connection. Both lists
 * keep only fields that are createable or updateable, and each becomes a Field whose type is
 * looked up from the field's type code.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.dataload.ui.mapping.MappingEditorCallback;

import java.util.List;
import java.util.stream.Collectors;

public class MappingEditorCallbackDataCopy implements MappingEditorCallback {
	private Connection targetConn;
	private Connection srcConn;
	private DataCopyObject object;

	public MappingEditorCallbackDataCopy(Connection srcConn, Connection targetConn, DataCopyObject object) {
		this.srcConn = srcConn;
		this.targetConn = targetConn;
		this.object = object;
	}

	@Override
	public List<Field> getInputFields(boolean force) {
		// The force flag is passed straight through to getSobjectInProgress.
		SobjectDetails sobject = srcConn.getSobjectInProgress(object.getSource_sobject(), force);
		return sobject.getFields().stream().filter(f->isFieldApplicable(f))
				.map(sfld -> new Field(sfld.getName(), FieldType.fromCode(sfld.getType())))
				.collect(Collectors.toList());
	}

	/**
	 * A field that is neither createable nor updateable is dropped. A field that is only one of
	 * the two is kept.
	 */
	private boolean isFieldApplicable(SobjectField fld) {
		if(!fld.isCreateable() && !fld.isUpdateable())
			return false;
		
		return true;
	}

	@Override
	public List<Field> getOutputFields(boolean force) {
		if (targetConn == null)
			return getInputFields(false);

		SobjectDetails sobject = targetConn.getSobjectInProgress(object.getTarget_sobject(), force);
		return sobject.getFields().stream().filter(f->isFieldApplicable(f))
				.map(sfld -> new Field(sfld.getName(), FieldType.fromCode(sfld.getType())))
				.collect(Collectors.toList());
	}

	@Override
	public boolean isOutputSupportsTypedFields() {
		// Always true, so output fields are treated as carrying types.
		return true;
	}

	@Override
	public boolean shouldMapOutputField(String outputFieldName) {
		// Always true, so every output field is offered for mapping.
		return true;
	}

	@Override
	public Connection getOutputConnection() {
		// This may be null, which is the same case where getOutputFields falls back to the source
		// fields.
		return targetConn;
	}

	@Override
	public String getOutputSobject() {
		return object.getTarget_sobject();
	}

}
