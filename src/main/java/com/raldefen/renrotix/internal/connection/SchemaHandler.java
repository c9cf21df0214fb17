/*
 * Builds a metadata package of custom object definitions, plus an optional tab for each, and
 * deploys it through the connection's metadata handler. createObjects normalises each object
 * before writing it into the package. It then deploys with rollback-on-error in single-package
 * mode and cleans the package up afterwards, whether or not the deploy succeeds.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.metadata.objectmgmt.CustomObjectEditModel;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.CustomTab;
import com.sforce.soap.metadata.DeploymentStatus;
import com.sforce.soap.metadata.FieldType;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates custom objects by deploying them through the metadata API
 */
public class SchemaHandler {
	
	private Connection conn;

	public SchemaHandler(Connection conn) {
		this.conn = conn;
	}
	
	public void clearCache() {
	}

	/**
	 * The CustomObject held by each edit model is modified in place, so callers see the suffixed
	 * full name and the filled-in defaults after the call.
	 */
	public DeployResult createObjects(List<CustomObjectEditModel> objs, IProgressMonitor monitor) {
		
		// The package targets the API version of the current session.
		MetadataPackage pkg = new MetadataPackage(conn.getSfdcSession().getVersion());
		try {
			for (CustomObjectEditModel editModel : objs) {
			
				CustomObject obj = editModel.getCustomObject();
				// The tab created below takes this normalised full name, so this step must run
				// before the tab is built.
				obj.setFullName(Dtils.ensureSuffix(obj.getFullName(), "__c"));
				// A Text name field is sent without a display format; name fields of other types
				// keep theirs.
				if (obj.getNameField().getType() == FieldType.Text) {
					obj.getNameField().setDisplayFormat(null);
				}
				// Objects with no deployment status default to Deployed; an explicit status is
				// kept as set.
				if (obj.getDeploymentStatus() == null) {
					obj.setDeploymentStatus(DeploymentStatus.Deployed);
				}
				if (editModel.getOptions().isCreateTab()) {
					CustomTab tab = new CustomTab();
					tab.setMotif(editModel.getOptions().getTabMotif());
					tab.setFullName(obj.getFullName());
					tab.setCustomObject(true);
					pkg.writeFile(MetadataType.CustomTab, tab);
				}
				pkg.writeFile(MetadataType.CustomObject, obj);
			}
			DeployOptions options = new DeployOptions();
			// With rollback on error the deployment is all-or-nothing, so one failing object or
			// tab leaves none of them deployed.
			options.setRollbackOnError(true);
			options.setSinglePackage(true);
			
			return conn.getMetadataHandler().deploy(pkg.createPackageZipBytes(), options, monitor);
			
		} finally {
			// This runs both when the deploy returns and when it throws, so the package is cleaned
			// up in either case.
			pkg.cleanup();
		}
	}
	
	public DeployResult deleteObjects(List<String> names, IProgressMonitor monitor) {
		return null;
	}
	


}
