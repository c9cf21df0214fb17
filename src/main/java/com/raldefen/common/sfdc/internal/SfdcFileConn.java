/*
 * Serves a local folder of metadata files through the SfdcConn interface, so it can be listed and
 * read like an org. Listing walks a type's folder and maps each file path back to a type and full
 * name with MetadataUtils, while child components are read out of their parents' files by a
 * MetadataCopier, which also reads component content. A single-component lookup lists its whole
 * type and picks the match, so each lookup rescans the folder. There is no org namespace, and file
 * modification times stand in for last modified dates.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * A folder of metadata files (e.g. a git checkout in Metadata API layout) used as a metadata source.
 */
public class SfdcFileConn implements SfdcConn {
	private final String name;
	private final File dir;
	private final MetadataCopier copier = new MetadataCopier();

	public SfdcFileConn(String name, File dir) {
		// A null name falls back to the folder's own name, e.g. a dir of /work/repo gives the name
		// "repo" and the id "file:repo".
		this.name = name == null ? dir.getName() : name;
		this.dir = dir;
	}

	public File getDir() {
		return dir;
	}

	@Override
	public String getId() {
		return "file:" + name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExtendedName() {
		return name + " [" + dir.getAbsolutePath() + "]";
	}

	@Override
	public String getOrgNamespace() {
		return null;
	}

	@Override
	public MetadataListResult getMetadataList(List<MetadataListReq> reqs, boolean force) {
		// Results of all requests are merged into one result in request order; force is not used
		// because every call rescans the folder.
		MetadataListResult result = new MetadataListResult().setConnection(this);
		reqs.forEach(req -> result.addAll(list(req)));
		return result;
	}

	/**
	 * Components found in the type's folder. Children are read from their parents' files, and the
	 * file dates stand in for the last modified dates.
	 */
	private List<MetadataResource> list(MetadataListReq req) {
		MetadataType type = req.getType();
		List<MetadataResource> list = new ArrayList<>();
		// A type without a folder cannot be stored as files, so it lists nothing.
		if (type.getFolder() == null)
			return list;
		// Children have no files of their own: each parent file in the parent type's folder is
		// parsed and each child name is joined to the parent name, e.g. Foo__c in
		// objects/Account.object becomes Account.Foo__c, while custom labels keep the bare child
		// name.
		if (type.isChild()) {
			for (File file : MetadataUtils.listFiles(dir, type.getParent())) {
				String parent = MetadataUtils.getComponentName(file);
				for (String child : copier.readChildren(file, type).keySet())
					list.add(newResource(type, type == MetadataType.CustomLabel ? child : parent + "." + child, file));
			}
			return list;
		}
		File folder = new File(dir, type.getFolder());
		// A missing folder means no components of the type, not an error.
		if (!folder.isDirectory())
			return list;
		// Keyed by full name so that several files of one component (bundle files, or a -meta.xml
		// beside its source) give one entry, keeping the first file's date in walk order.
		Map<String, MetadataResource> found = new LinkedHashMap<>();
		for (File file : FileUtils.listFiles(folder, null, true)) {
			// Root-relative path with forward slashes on every OS, e.g.
			// "reports/MyFolder/Sales.report", the form MetadataUtils parses.
			String path = dir.toPath().relativize(file.toPath()).toString().replace('\\', '/');
			String fullName = MetadataUtils.getFullNameFromFile(path);
			// Files that resolve to another type sharing the folder, such as a folder's -meta.xml
			// that maps to the folder type, or to no full name are skipped.
			if (MetadataUtils.getMetadataTypeFromFile(path) != type || fullName == null)
				continue;
			// For foldered types a request naming a folder keeps only names under it, e.g. folder
			// "MyFolder" keeps "MyFolder/Sales" but not "Other/Sales".
			if (req.getFolder() != null && type.isFolderedType() && !fullName.startsWith(req.getFolder() + "/"))
				continue;
			found.putIfAbsent(fullName, newResource(type, fullName, file));
		}
		list.addAll(found.values());
		return list;
	}

	private static MetadataResource newResource(MetadataType type, String fullName, File file) {
		return new MetadataResource(type, fullName)
				.setLastModifiedDate(ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault()));
	}

	@Override
	public MetadataResource getMetadataComponent(MetadataType type, String fullName) {
		// Full names are compared case-sensitively; null when no component of the type matches.
		return list(new MetadataListReq(type)).stream().filter(res -> res.getFullName().equals(fullName)).findFirst()
				.orElse(null);
	}

	@Override
	public File getMetadataFile(String path) {
		File file = new File(dir, path);
		// The path is resolved against the root folder; null when nothing exists there.
		return file.exists() ? file : null;
	}

	@Override
	public MetadataComponentContent getMetadataContent(MetadataResource res, boolean force) {
		return copier.readMetadataComponent(dir, res);
	}

	@Override
	public String toString() {
		return name;
	}
}
