/*
 * Singleton that loads CustomObject metadata for the named objects inside a progress dialog and
 * opens ObjectsEditDialog in edit mode over the results. Each returned metadata is turned into a
 * MetadataEditObject using the field set from MetadataEditUtils.getObjectFields. The dialog gets
 * one edit object per metadata in result.getMetadatas, in the order that list gives them.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.metadata.model.ReadMetadataResult;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;
import com.sforce.soap.metadata.CustomObject;

import java.util.List;
import java.util.stream.Collectors;
import org.eclipse.core.runtime.IProgressMonitor;

public class SchemaService {
	public static final SchemaService instance = new SchemaService();
	
	private SchemaService() {
	}
	
	public void editObjects(Connection conn, List<String> objects) {
		ReadMetadataResult<CustomObject> result = Utils.callInProgressDialog("Retrieving object details...", IProgressMonitor.UNKNOWN, monitor -> 
			conn.getMetadataHandler().readMetadata(MetadataType.CustomObject, objects, CustomObject.class, monitor));

		// The conversion runs after the progress dialog returns, so only the metadata read happens
		// under the progress monitor.
		List<MetadataEditObject> objectObjs = result.getMetadatas().stream().map(mt -> new MetadataEditObject().fromMetadata(MetadataEditUtils.getObjectFields(), mt)).collect(Collectors.toList());

		ObjectsEditDialog dialog = new ObjectsEditDialog(Utils.getMainShell(), conn, objectObjs, DialogMode.edit);
		dialog.open();
	}

}
