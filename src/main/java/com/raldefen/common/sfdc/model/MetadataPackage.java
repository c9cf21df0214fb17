package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.sforce.soap.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;

/**
 * Builds a deployable package in a temporary folder: metadata files are written into getDir(),
 * members to deploy and to delete are collected and written as package.xml and
 * destructiveChanges.xml when the zip is created.
 */
public class MetadataPackage {
	private final double version;
	private File dir;
	private final Map<MetadataType, Collection<String>> members = new LinkedHashMap<>();
	private final Map<MetadataType, Collection<String>> deletes = new LinkedHashMap<>();

	public MetadataPackage() {
		this(MetadataUtils.DEFAULT_API_VERSION);
	}

	public MetadataPackage(double version) {
		this.version = version;
	}

	public synchronized File getDir() {
		if (dir == null) {
			try {
				dir = Files.createTempDirectory("sfdc-package").toFile();
			} catch (IOException e) {
				throw new SystemException("Could not create the package folder", e);
			}
		}
		return dir;
	}

	public MetadataPackage add(MetadataType type, String fullName) {
		members.computeIfAbsent(type, t -> new TreeSet<>()).add(fullName);
		return this;
	}

	/**
	 * Writes the component's file and adds it as a member.
	 */
	public MetadataPackage add(MetadataType type, Metadata metadata) {
		save(type, metadata);
		return add(type, metadata.getFullName());
	}

	/**
	 * Items are full names or Metadata objects, which are also written to files.
	 */
	public MetadataPackage add(MetadataType type, List<?> items) {
		for (Object item : items) {
			if (item instanceof Metadata)
				add(type, (Metadata) item);
			else
				add(type, String.valueOf(item));
		}
		return this;
	}

	public MetadataPackage add(List<MetadataResource> resources) {
		resources.forEach(res -> add(res.getType(), res.getFullName()));
		return this;
	}

	/**
	 * Keys are MetadataType constants or type names.
	 */
	public MetadataPackage add(Map<?, ? extends Collection<String>> fullNamesByType) {
		fullNamesByType.forEach((type, names) -> names.forEach(name -> add(
				type instanceof MetadataType ? (MetadataType) type : MetadataType.valueOf(type.toString()), name)));
		return this;
	}

	public MetadataPackage delete(MetadataType type, List<String> fullNames) {
		deletes.computeIfAbsent(type, t -> new TreeSet<>()).addAll(fullNames);
		return this;
	}

	public MetadataPackage delete(MetadataType type, String[] fullNames) {
		return delete(type, Arrays.asList(fullNames));
	}

	/**
	 * Only writes the component's file; members are added separately.
	 */
	public MetadataPackage save(MetadataType type, Metadata metadata) {
		return save(type, MetadataUtils.getFileName(type, metadata.getFullName()), metadata);
	}

	public MetadataPackage save(MetadataType type, String fileName, Metadata metadata) {
		MetadataUtils.writeFile(new File(getDir(), fileName), metadata);
		return this;
	}

	/**
	 * Writes the component's file and adds it as a member.
	 */
	public MetadataPackage writeFile(MetadataType type, Metadata metadata) {
		return add(type, metadata);
	}

	public List<MetadataResource> getResources() {
		List<MetadataResource> resources = new ArrayList<>();
		members.forEach((type, names) -> names.forEach(name -> resources.add(new MetadataResource(type, name))));
		return resources;
	}

	public String createPackageXml() {
		return MetadataUtils.createPackageXmlString(members, version);
	}

	public byte[] createPackageZipBytes() {
		try {
			FileUtils.writeStringToFile(new File(getDir(), "package.xml"), createPackageXml(), "UTF-8");
			if (!deletes.isEmpty())
				FileUtils.writeStringToFile(new File(getDir(), "destructiveChanges.xml"),
						MetadataUtils.createPackageXmlString(deletes, version), "UTF-8");
		} catch (IOException e) {
			throw new SystemException("Could not write the package files in " + getDir(), e);
		}
		return MetadataUtils.createPackageZipBytes(getDir());
	}

	public void cleanup() {
		if (dir != null)
			FileUtils.deleteQuietly(dir);
	}
}
