/*
 * Wraps a MetadataConnection built from the session's metadata URL and session id, and runs each
 * public call through the inherited execute under a display name. List, read, create, update and
 * delete split their input with Lists.partition to fit the per-request limits. They call the API
 * once per batch, in order, and append the answers, so create, update and delete results keep the
 * input order. Retrieve and deploy are asynchronous: each returns an AsyncResult whose id is later
 * passed to checkRetrieveStatus, checkDeployStatus or cancelDeploy.
 */
package com.raldefen.renrotix.internal.connection.wsc;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.TestLevel;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.google.common.collect.Lists;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.CancelDeployResult;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.DescribeMetadataResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.ws.ConnectorConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Metadata SOAP API of a connection. Calls that the API limits per request (3 list queries, 10
 * components for read/create/update/delete) are split into batches and their results joined.
 */
public class SfdcMetadataApi extends SfdcBaseApi {

	private MetadataConnection api;

	/**
	 * initApi runs inside the constructor, so api is ready before any method is used. A failure
	 * there makes construction throw SystemException.
	 */
	public SfdcMetadataApi(Connection connection, SfdcSession sfdcSession) {
		super(connection, sfdcSession);
		initApi();
	}

	@Override
	protected void initApi() {
		try {
			// The session id goes into both the connector config and the SOAP session header, and
			// setCallOptions tags each request with the client name.
			ConnectorConfig config = ConnectorUtils.newConnectorConfig();
			config.setServiceEndpoint(sfdcSession.getMetadataUrl());
			config.setSessionId(sfdcSession.getSessionId());
			api = new MetadataConnection(config);
			api.setCallOptions(ReleaseInfo.SFDC_CLIENT_NAME);
			api.setSessionHeader(sfdcSession.getSessionId());
		} catch (Exception e) {
			throw new SystemException("Exception while initing metadata api", e);
		}
	}

	public FileProperties[] listMetadata(ListMetadataQuery[] queries, double version) {
		List<FileProperties> files = new ArrayList<>();
		// Batches of 3: seven queries make three calls of 3, 3 and 1. An empty array makes no call
		// and returns an empty array.
		for (List<ListMetadataQuery> batch : Lists.partition(Arrays.asList(queries), 3)) {
			FileProperties[] result = execute("List Metadata",
					() -> api.listMetadata(batch.toArray(new ListMetadataQuery[0]), version));
			// A batch that answers null adds nothing to the joined result.
			if (result != null) {
				files.addAll(Arrays.asList(result));
			}
		}
		return files.toArray(new FileProperties[0]);
	}

	public ReadResult readMetadata(String type, List<String> fullNames) {
		List<Metadata> records = new ArrayList<>();
		// Batches of 10: 25 names make calls of 10, 10 and 5. Their records are merged into one
		// new ReadResult that carries only the records.
		for (List<String> batch : Lists.partition(fullNames, 10)) {
			ReadResult result = execute("Read Metadata", () -> api.readMetadata(type, batch.toArray(new String[0])));
			records.addAll(Arrays.asList(result.getRecords()));
		}
		ReadResult result = new ReadResult();
		result.setRecords(records.toArray(new Metadata[0]));
		return result;
	}

	public SaveResult[] createMetadata(List<? extends Metadata> metadata) {
		List<SaveResult> results = new ArrayList<>();
		// Per-component failures come back as SaveResult entries, so later batches still run after
		// earlier components fail.
		for (List<? extends Metadata> batch : Lists.partition(metadata, 10)) {
			results.addAll(Arrays.asList(execute("Create Metadata", () -> api.createMetadata(batch.toArray(new Metadata[0])))));
		}
		return results.toArray(new SaveResult[0]);
	}

	public SaveResult[] updateMetadata(List<? extends Metadata> metadata) {
		List<SaveResult> results = new ArrayList<>();
		for (List<? extends Metadata> batch : Lists.partition(metadata, 10)) {
			results.addAll(Arrays.asList(execute("Update Metadata", () -> api.updateMetadata(batch.toArray(new Metadata[0])))));
		}
		return results.toArray(new SaveResult[0]);
	}

	public List<DeleteResult> deleteMetadata(String type, List<String> fullNames) {
		List<DeleteResult> results = new ArrayList<>();
		for (List<String> batch : Lists.partition(fullNames, 10)) {
			results.addAll(Arrays.asList(execute("Delete Metadata", () -> api.deleteMetadata(type, batch.toArray(new String[0])))));
		}
		return results;
	}

	/**
	 * A single call with no batching, renaming one component of the given type.
	 */
	public SaveResult renameMetadata(String type, String oldFullName, String newFullName) {
		return execute("Rename Metadata", () -> api.renameMetadata(type, oldFullName, newFullName));
	}

	public DescribeMetadataResult describeMetadata(double version) {
		return execute("Describe Metadata", () -> api.describeMetadata(version));
	}

	public AsyncResult retrieve(RetrieveRequest request) {
		return execute("Retrieve Metadata", () -> api.retrieve(request));
	}

	public RetrieveResult checkRetrieveStatus(String asyncId, boolean includeZip) {
		return execute("Check Retrieve Status", () -> api.checkRetrieveStatus(asyncId, includeZip));
	}

	/**
	 * Copies each flag of the app's DeployOptions onto the SOAP options. The zip bytes are sent as
	 * they are.
	 */
	public AsyncResult deploy(byte[] zipFile, DeployOptions options) {
		com.sforce.soap.metadata.DeployOptions opts = new com.sforce.soap.metadata.DeployOptions();
		opts.setAllowMissingFiles(options.isAllowMissingFiles());
		opts.setAutoUpdatePackage(options.isAutoUpdatePackage());
		opts.setCheckOnly(options.isCheckOnly());
		opts.setIgnoreWarnings(options.isIgnoreWarnings());
		opts.setPurgeOnDelete(options.isPurgeOnDelete());
		opts.setRollbackOnError(options.isRollbackOnError());
		opts.setSinglePackage(options.isSinglePackage());
		// Default leaves the test level to Salesforce
		if (options.getTestLevel() != null && options.getTestLevel() != TestLevel.Default) {
			// The level is mapped by enum name, so each non-Default level must exist under the
			// same name in the SOAP TestLevel, or valueOf throws IllegalArgumentException.
			opts.setTestLevel(com.sforce.soap.metadata.TestLevel.valueOf(options.getTestLevel().name()));
		}
		// A null list leaves runTests unset; otherwise the test class names are sent as given.
		if (options.getRunTests() != null) {
			opts.setRunTests(options.getRunTests().toArray(new String[0]));
		}
		return execute("Deploy Metadata", () -> api.deploy(zipFile, opts));
	}

	/**
	 * includeDetails asks for component and test results to be included in the DeployResult.
	 */
	public DeployResult checkDeployStatus(String asyncId, boolean includeDetails) {
		return execute("Check Deploy Status", () -> api.checkDeployStatus(asyncId, includeDetails));
	}

	/**
	 * Takes the id of a successful check-only deploy and returns the id of the new deploy job.
	 */
	public String deployRecentValidation(String validationId) {
		return execute("Quick Deploy", () -> api.deployRecentValidation(validationId));
	}

	public CancelDeployResult cancelDeploy(String asyncId) {
		return execute("Cancel Deploy", () -> api.cancelDeploy(asyncId));
	}
}
