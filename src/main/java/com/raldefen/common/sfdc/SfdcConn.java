package com.raldefen.common.sfdc;

import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.io.File;
import java.util.List;

/**
 * A source of metadata components: a Salesforce org or a folder of metadata files.
 */
public interface SfdcConn {

	String getId();

	String getName();

	/** Name with a hint of the kind of source, for display. */
	String getExtendedName();

	String getOrgNamespace();

	MetadataListResult getMetadataList(List<MetadataListReq> reqs, boolean force);

	/** The listed component, or null when the source does not have it. */
	MetadataResource getMetadataComponent(MetadataType type, String fullName);

	/** The local file at the given metadata path, or null when it does not exist. */
	File getMetadataFile(String path);

	/** The component's content, or null when the source does not have it. */
	MetadataComponentContent getMetadataContent(MetadataResource res, boolean force);
}
