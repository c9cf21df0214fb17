/*
 * Fetches org metadata over a MetadataConnection and copies it into the connection's workspace
 * folder. retrieveMetadata sends a retrieve for one component and polls checkRetrieveStatus until
 * the job is done. It then asks once more for the zip and passes its bytes to unzipMetadata, which
 * writes each entry under the metadata directory given by WorkspaceManager. listMetadata instead
 * lists every component of a group's type, copying each FileProperties onto a new Component. Both
 * methods skip the server when WorkspaceManager already holds the data on disk, unless a refresh
 * is requested.
 */
package com.raldefen.renrotix.internal.workspace;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.model.ManageableState;
import com.raldefen.renrotix.ui.model.Component;
import com.raldefen.renrotix.ui.model.ComponentFactory;
import com.raldefen.renrotix.ui.model.ComponentGroup;
import com.sforce.soap.metadata.AsyncRequestState;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveMessage;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.RetrieveStatus;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MetadataManager {
	
	private MetadataConnection metaConnection=null;
	
	/**
	 * Supplies the API version for every request and selects the workspace folder that results are
	 * read from and written to.
	 */
	private Connection connection;

	/**
	 * Initial wait between polls. Each retrieval starts from this value and adds 500 ms per poll
	 * to its own wait.
	 */
	private static long WAIT_MILLIS = 500;
	
	/**
	 * The check uses poll++, so the loop throws on its 102nd pass. The sleeps grow 500 ms, 1000 ms
	 * up to 51,000 ms, about 44 minutes in all.
	 */
	private static final int MAX_NUM_POLL_REQUESTS = 100;
	
	public MetadataManager(Connection connection, MetadataConnection metaConnection) {
		this.connection = connection;
		this.metaConnection = metaConnection;
	}
	
	/**
	 * Unless refreshFromServer is set, returns at once when the component's files already exist
	 * locally. Otherwise builds an unpackaged retrieve naming only this component, by its group's
	 * API type and full name, at the connection's effective API version.
	 */
	public void retrieveMetadata(Component component, boolean refreshFromServer) {
		WorkspaceManager workspace = WorkspaceManager.INSTANCE;

		// Check if metadata already exists
		if(!refreshFromServer && workspace.isMetadataExists(connection, component)) {
			return;
		}

		// Retrieve from server
		PackageTypeMembers[] members = new PackageTypeMembers[] {
			createPackageTypeMembers(component.getGroup().getType().getSfdcType(), component.getFullName())
		};

		RetrieveRequest req = new RetrieveRequest();
		req.setApiVersion(connection.getConnConfig().getEffectiveVersion());
		com.sforce.soap.metadata.Package packageObj = new com.sforce.soap.metadata.Package();
		packageObj.setTypes(members);
		req.setUnpackaged(packageObj);

		try {
			AsyncResult asyncResult = metaConnection.retrieve(req);
			// Status checks made while waiting pass false, so the zip is not included; the zip is
			// requested once, after success.
			RetrieveResult retrieveResult = metaConnection.checkRetrieveStatus(asyncResult.getId(), false);
			int poll = 0;
			long waitMillis = WAIT_MILLIS;
			while (!retrieveResult.isDone()) {
				Dtils.sleepMs(waitMillis);
				waitMillis += 500;
				if (poll++ > MAX_NUM_POLL_REQUESTS) {
					throw new SystemException("Request timed out.  If this is a large set "
							+ "of metadata components, check that the time allowed "
							+ "by MAX_NUM_POLL_REQUESTS is sufficient.");
				}
				retrieveResult = metaConnection.checkRetrieveStatus(asyncResult.getId(), false);
			}

			// A finished job that did not succeed is reported with its error code and message
			// before any zip is fetched.
			if(retrieveResult.getStatus() != RetrieveStatus.Succeeded) {
				throw new SystemException(retrieveResult.getErrorStatusCode() + " msg: " + retrieveResult.getErrorMessage());
			}

			RetrieveResult result = metaConnection.checkRetrieveStatus(asyncResult.getId(), true);

			// Throw error if there are any
			StringBuilder buf = new StringBuilder();
			
			// Problems for individual components are joined with no separator. Any problem at all
			// causes a BusinessException, so no files are written when one component fails.
			if(result.getMessages() != null) {
				for(RetrieveMessage rm: result.getMessages()) {
					buf.append(rm.getProblem());
				}
			}
			
			if(buf.length() > 0) {
				throw new BusinessException(buf.toString());
			}
			
			// Save to disk
			unzipMetadata(new ByteArrayInputStream(result.getZipFile()));
			
		}catch(Exception ex) {
			// Every failure in this block, including the exceptions thrown above, is passed to
			// SysEx.handle and its result is thrown.
			throw SysEx.handle(ex);
		}
	}

	/**
	 * Lists the components of the group's metadata type, loading them
	 * from disk unless a refresh from the server is requested.
	 */
	public ComponentGroup listMetadata(ComponentGroup group, boolean refreshFromServer) {
		try {
			ComponentGroup loadedGroup = null;
			if(!refreshFromServer) {
				// Load items from disk if exists
				loadedGroup = WorkspaceManager.INSTANCE.loadGroup(connection, group);
			}
			
			// A null from loadGroup, or a forced refresh, means the type is listed from the
			// server. The group passed in is filled and returned, not a copy.
			if(loadedGroup == null) {
				List<Component> components = new ArrayList<>();

				ListMetadataQuery query = new ListMetadataQuery();
				query.setType(group.getType().getSfdcType());
				FileProperties[] files = metaConnection.listMetadata(new ListMetadataQuery[]{query}, connection.getConnConfig().getEffectiveVersion());

				if(files != null) {
					for(FileProperties file: files) {
						Component component = ComponentFactory.getDefault().createComponent(group.getType());
						component.setCreatedById(file.getCreatedById());
						component.setCreatedByName(file.getCreatedByName());
						component.setCreatedDate(file.getCreatedDate().getTime());
						component.setFileName(file.getFileName());
						component.setFullName(file.getFullName());
						component.setId(file.getId());
						component.setLastModifiedById(file.getLastModifiedById());
						component.setLastModifiedByName(file.getLastModifiedByName());
						component.setLastModifiedDate(file.getLastModifiedDate().getTime());
						component.setManageableState(getManageableState(file.getManageableState()));
						component.setNamespacePrefix(file.getNamespacePrefix());
						components.add(component);
					}
				}
				loadedGroup = group;
				loadedGroup.setComponents(components);
			}
			
			return loadedGroup;
		}catch (Exception e) {
			// Any failure, whether from disk, the server or copying properties, is wrapped with
			// the group's type in the message.
			throw new SystemException("Exception while reading the metadata entries of type " + group.getType(), e);
		}
		
	}
	
	/**
	 * Maps the SOAP enum to the plugin's own. Null stays null, and any value not named here
	 * becomes UNMANAGED.
	 */
	private ManageableState getManageableState(com.sforce.soap.metadata.ManageableState state){
		if(state == null) return null;
		switch(state) {
			case released: return ManageableState.RELEASED;
			case deleted: return ManageableState.DELETED;
			case deprecated: return ManageableState.DEPRECATED;
			case installed: return ManageableState.INSTALLED;
			case beta: return ManageableState.BETA;
			default: return ManageableState.UNMANAGED;
		}
	}

	/**
	 * Utility method to create and return a PackageTypeMembers
	 * metadata component to align with the name of the supplied
	 * type.
	 *
	 * @param type being persisted.
	 * @param name full name of the member.
	 * @return PackageTypeMembers instance.
	 */
	private PackageTypeMembers createPackageTypeMembers(String type, String name) {
		PackageTypeMembers member = new PackageTypeMembers();
		member.setName(type);

		// The members array holds exactly one name, so each retrieve asks for a single component.
		String[] membersString = new String[1];
		membersString[0] = name;
		member.setMembers(membersString);
		return member;
	}

	/**
	 * Utility method used to extract the files
	 * from the zip archive supplied and write
	 * the files to the metadata folder of the connection.
	 *
	 * @param in Zip file input stream to process.
	 */
	protected void unzipMetadata(InputStream in) {
		try {
			// Each entry name is appended to metadataHome with '/', so an entry 'classes/A.cls'
			// lands in metadataHome/classes/A.cls.
			String metadataHome = WorkspaceManager.INSTANCE.getMetadataDir(connection);
			ZipInputStream zis = new ZipInputStream(in);
			ZipEntry entry;

			while ((entry = zis.getNextEntry()) != null) {

				int size;
				byte[] buffer = new byte[2048];

				File target = new File(metadataHome + "/" + entry.getName());
				// Reject entries that would be written outside the metadata folder
				if (!target.getCanonicalPath().startsWith(new File(metadataHome).getCanonicalPath() + File.separator)) {
					throw new SystemException("Invalid zip entry " + entry.getName());
				}
				// Creates any missing parent folders so nested entry paths can be written; an
				// existing file at the target is overwritten.
				target.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(target);
				BufferedOutputStream bos = new BufferedOutputStream(fos,buffer.length);

				// Copies the current entry in 2048-byte chunks; read returns -1 at the end of this
				// entry, not at the end of the whole zip.
				while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, size);
				}
				bos.flush();
				bos.close();
			}
			zis.close();
			
		} catch(Throwable e) {
			// Catches Throwable, so errors as well as exceptions, including the invalid-entry one,
			// come out as a SystemException with this message.
			throw new SystemException("Exception while writing the metadata to workspace", e);
		}
	}
}
