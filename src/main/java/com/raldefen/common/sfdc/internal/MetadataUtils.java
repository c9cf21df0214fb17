package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Helpers for metadata files in the Metadata API folder layout (e.g. "classes/Foo.cls" with
 * "classes/Foo.cls-meta.xml"), package.xml files and the XML form of the WSC metadata classes.
 */
public class MetadataUtils {
	public static final double DEFAULT_API_VERSION = 58.0;
	private static final String NS = "http://soap.sforce.com/2006/04/metadata";
	private static final String META_XML = "-meta.xml";
	/** Name suffixes that follow "__" without being a namespace, e.g. Foo__c or Bar__mdt. */
	private static final Set<String> NAME_SUFFIXES = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	static {
		NAME_SUFFIXES.addAll(Arrays.asList("c", "r", "mdt", "e", "b", "x", "pc", "pr", "kav", "ka", "share", "history",
				"feed", "tag", "s", "latitude", "longitude", "changeevent", "chn", "xo", "hd", "hqr"));
	}

	/**
	 * Path of the component's file relative to the metadata root. Child components live in their
	 * parent's file, e.g. CustomField "Account.Foo__c" in "objects/Account.object".
	 */
	public static String getFileName(MetadataType type, String fullName) {
		if (type == null || StringUtils.isBlank(fullName) || type.getFolder() == null)
			return null;
		if (type.isChild()) {
			String parentName = type == MetadataType.CustomLabel ? MetadataType.CustomLabels.name()
					: StringUtils.substringBefore(fullName, ".");
			return getFileName(type.getParent(), parentName);
		}
		if (type.getExtn() == null || "*".equals(fullName))
			return type.getFolder() + "/" + fullName;
		return type.getFolder() + "/" + fullName + "." + type.getExtn();
	}

	public static String getFileName(MetadataResource res) {
		return res.getFileName() != null ? res.getFileName() : getFileName(res.getType(), res.getFullName());
	}

	/**
	 * Type of a file path such as "classes/Foo.cls", "reports/MyFolder/Sales.report" or
	 * "reports/MyFolder-meta.xml", or null when the folder is not a metadata folder.
	 */
	public static MetadataType getMetadataTypeFromFile(String path) {
		String file = normalize(path);
		String folder = StringUtils.substringBefore(file, "/");
		String rest = StringUtils.substringAfter(file, "/");
		if (folder.equals("settings"))
			return MetadataType.Settings;
		List<MetadataType> types = Arrays.stream(MetadataType.values())
				.filter(t -> !t.isChild() && !t.isDeprecated() && !t.isSettingsBased() && folder.equals(t.getFolder()))
				.collect(Collectors.toList());
		for (MetadataType type : types) {
			if (type.isFolderedType())
				return rest.contains("/") ? type : type.getFolderType();
		}
		for (MetadataType type : types) {
			if (type.getExtn() == null || rest.endsWith("." + type.getExtn()))
				return type;
		}
		return types.isEmpty() ? null : types.get(0);
	}

	/**
	 * Full name of the component a file belongs to, e.g. "MyFolder/Sales" for
	 * "reports/MyFolder/Sales.report" and "myCmp" for "lwc/myCmp/myCmp.js".
	 */
	public static String getFullNameFromFile(String path) {
		MetadataType type = getMetadataTypeFromFile(path);
		String rest = StringUtils.substringAfter(normalize(path), "/");
		if (type == null || rest.isEmpty())
			return null;
		if (type.isBundle())
			return StringUtils.substringBefore(rest, "/");
		if (type.getExtn() == null)
			return rest;
		return StringUtils.removeEnd(rest, "." + type.getExtn());
	}

	private static String normalize(String path) {
		return StringUtils.removeEnd(StringUtils.removeStart(path.replace('\\', '/'), "/"), META_XML);
	}

	/**
	 * Short name of a component: the part after the parent object or the folder.
	 */
	public static String getName(MetadataType type, String fullName) {
		if (fullName == null)
			return null;
		if (type.isChild() && fullName.contains("."))
			return StringUtils.substringAfter(fullName, ".");
		if (type.isFolderedType() && fullName.contains("/"))
			return StringUtils.substringAfterLast(fullName, "/");
		// a layout is "<Object>-<Layout Name>"
		if (type.isLayout() && fullName.contains("-"))
			return StringUtils.substringAfter(fullName, "-");
		return fullName;
	}

	/**
	 * Namespace prefix of an api name, e.g. "ns" for "ns__Field__c" or "ns__MyClass", else null.
	 */
	public static String getNamespaceFromName(String name) {
		if (name == null)
			return null;
		String[] parts = StringUtils.substringAfterLast("." + name, ".").split("__");
		if (parts.length >= 3 || (parts.length == 2 && !NAME_SUFFIXES.contains(parts[1])))
			return parts[0];
		return null;
	}

	public static boolean isOrgLocal(String orgNamespace, String namespace) {
		return StringUtils.isBlank(namespace) || namespace.equalsIgnoreCase(orgNamespace);
	}

	public static String convertLabelToDeveloperName(String label) {
		String name = StringUtils.stripAccents(StringUtils.defaultString(label)).replaceAll("[^A-Za-z0-9]+", "_")
				.replaceAll("^_+|_+$", "");
		return !name.isEmpty() && Character.isDigit(name.charAt(0)) ? "X" + name : name;
	}

	/**
	 * Resource of a listMetadata entry, or null for a type this application does not know.
	 */
	public static MetadataResource createMetadataResource(FileProperties prop) {
		MetadataType type = MetadataType.getType(prop.getType());
		if (type == null)
			return null;
		MetadataResource res = new MetadataResource().setNamespace(StringUtils.defaultString(prop.getNamespacePrefix()));
		res.setType(type);
		res.setFullName(prop.getFullName());
		return res.setFileName(prop.getFileName()).setId(prop.getId())
				.setManageableState(prop.getManageableState() == null ? null : prop.getManageableState().name())
				.setCreatedById(prop.getCreatedById()).setCreatedByName(prop.getCreatedByName())
				.setCreatedDate(toDateTime(prop.getCreatedDate())).setLastModifiedById(prop.getLastModifiedById())
				.setLastModifiedByName(prop.getLastModifiedByName()).setLastModifiedDate(toDateTime(prop.getLastModifiedDate()));
	}

	private static ZonedDateTime toDateTime(Calendar cal) {
		return cal == null ? null : ZonedDateTime.ofInstant(cal.toInstant(), ZoneId.systemDefault());
	}

	public static MetadataResource createResourceFromPath(String path) {
		MetadataType type = getMetadataTypeFromFile(path);
		String fullName = type == null ? null : getFullNameFromFile(path);
		if (fullName == null)
			return null;
		return new MetadataResource(type, fullName);
	}

	public static List<MetadataListReq> createMetadataListReq(List<MetadataType> types) {
		return types.stream().map(MetadataListReq::new).collect(Collectors.toList());
	}

	/**
	 * One request per type, or per folder for foldered components.
	 */
	public static List<MetadataListReq> createMetadataListReqFromComponents(List<MetadataResource> comps) {
		return comps.stream().map(c -> new MetadataListReq(c.getType(), c.getType().isFolderedType() ? c.getParent() : null))
				.distinct().collect(Collectors.toList());
	}

	public static String getComponentName(File file) {
		return FilenameUtils.getBaseName(file.getName());
	}

	/**
	 * Files of the type directly in its folder under dir, e.g. "objects/*.object".
	 */
	public static List<File> listFiles(File dir, MetadataType type) {
		File[] files = new File(dir, type.getFolder()).listFiles(
				f -> f.isFile() && !f.getName().endsWith(META_XML) && (type.getExtn() == null || f.getName().endsWith("." + type.getExtn())));
		return files == null ? new ArrayList<>() : Arrays.stream(files).sorted().collect(Collectors.toList());
	}

	/** Field holding the MIME type of a binary content sobject. */
	public static String getContentTypeField(String sobject) {
		return "ContentVersion".equalsIgnoreCase(sobject) ? "FileType" : "ContentType";
	}

	/** Field holding the file name of a binary content sobject. */
	public static String getFileNameField(String sobject) {
		return "ContentVersion".equalsIgnoreCase(sobject) ? "PathOnClient" : "Name";
	}

	public static PackageTypeMembers createPackageTypeMembers(String type, List<String> members) {
		PackageTypeMembers ptm = new PackageTypeMembers();
		ptm.setName(type);
		ptm.setMembers(members.toArray(new String[0]));
		return ptm;
	}

	/**
	 * A retrieve of the given members (unpackaged) and of the named packages.
	 */
	public static RetrieveRequest createRetrieveRequest(double version, List<PackageTypeMembers> members, List<String> packages) {
		RetrieveRequest req = new RetrieveRequest();
		req.setApiVersion(version);
		if (members != null && !members.isEmpty())
			req.setUnpackaged(createPackage(members, version));
		boolean hasPackages = packages != null && !packages.isEmpty();
		if (hasPackages)
			req.setPackageNames(packages.toArray(new String[0]));
		req.setSinglePackage(!hasPackages);
		return req;
	}

	private static Package createPackage(List<PackageTypeMembers> members, double version) {
		Package pkg = new Package();
		pkg.setTypes(members.toArray(new PackageTypeMembers[0]));
		pkg.setVersion(String.valueOf(version));
		return pkg;
	}

	/**
	 * package.xml content for full names grouped by type; keys are MetadataType constants or type names.
	 */
	public static String createPackageXmlString(Map<?, ? extends Collection<String>> fullNamesByType) {
		return createPackageXmlString(fullNamesByType, DEFAULT_API_VERSION);
	}

	public static String createPackageXmlString(Map<?, ? extends Collection<String>> fullNamesByType, double version) {
		List<PackageTypeMembers> members = fullNamesByType.entrySet().stream()
				.sorted((a, b) -> a.getKey().toString().compareTo(b.getKey().toString()))
				.map(e -> createPackageTypeMembers(e.getKey().toString(), new ArrayList<>(new TreeSet<>(e.getValue()))))
				.collect(Collectors.toList());
		return writeToString(createPackage(members, version));
	}

	/**
	 * Writes dir/package.xml for the components and returns the file.
	 */
	public static File createPackageFile(File dir, List<MetadataResource> comps) {
		return writePackageFile(new File(dir, "package.xml"), comps);
	}

	/**
	 * Writes dir/destructiveChangesPre.xml, deleting the components before the deploy.
	 */
	public static File createPreDeletePackageFile(File dir, List<MetadataResource> comps) {
		return writePackageFile(new File(dir, "destructiveChangesPre.xml"), comps);
	}

	/**
	 * Writes dir/destructiveChangesPost.xml, deleting the components after the deploy.
	 */
	public static File createPostDeletePackageFile(File dir, List<MetadataResource> comps) {
		return writePackageFile(new File(dir, "destructiveChangesPost.xml"), comps);
	}

	private static File writePackageFile(File file, List<MetadataResource> comps) {
		Map<String, List<String>> byType = new LinkedHashMap<>();
		comps.forEach(c -> byType.computeIfAbsent(c.getType().name(), k -> new ArrayList<>()).add(c.getFullName()));
		writeString(file, createPackageXmlString(byType));
		return file;
	}

	public static File createRetrieveTempDir() {
		try {
			return Files.createTempDirectory("sfdc-retrieve").toFile();
		} catch (IOException e) {
			throw new SystemException("Could not create a temporary retrieve folder", e);
		}
	}

	/**
	 * Zips the contents of dir, paths relative to dir; a zip file (deploy sources may be one) is
	 * taken as it is.
	 */
	public static byte[] createPackageZipBytes(File dir) {
		if (dir.isFile()) {
			try {
				return FileUtils.readFileToByteArray(dir);
			} catch (IOException e) {
				throw new SystemException("Could not read " + dir, e);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipUtil.pack(dir, out);
		return out.toByteArray();
	}

	/**
	 * Copies the file (or bundle folder) at path, with its -meta.xml, from srcDir to destDir.
	 */
	public static void copyMetadataFile(String srcDir, String destDir, String path) {
		copyMetadataFile(new File(srcDir), path, new File(destDir));
	}

	public static void copyMetadataFile(File srcDir, String path, File destDir) {
		try {
			for (String name : Arrays.asList(path, path + META_XML)) {
				File src = new File(srcDir, name);
				if (src.isDirectory())
					FileUtils.copyDirectory(src, new File(destDir, name));
				else if (src.isFile())
					FileUtils.copyFile(src, new File(destDir, name));
			}
		} catch (IOException e) {
			throw new SystemException("Could not copy " + path + " from " + srcDir + " to " + destDir, e);
		}
	}

	/**
	 * Parses a metadata file into the given WSC class, e.g. CustomObject.class.
	 */
	public static <T> T readFile(File file, Class<T> cls) {
		try (InputStream in = FileUtils.openInputStream(file)) {
			return read(in, cls);
		} catch (IOException e) {
			throw new SystemException("Could not read metadata file " + file, e);
		}
	}

	public static <T> T readMetadata(String xml, Class<T> cls) {
		return read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), cls);
	}

	private static <T> T read(InputStream in, Class<T> cls) {
		try {
			XmlInputStream xin = new XmlInputStream();
			xin.setInput(in, "UTF-8");
			XMLizable obj = (XMLizable) cls.getDeclaredConstructor().newInstance();
			obj.load(xin, new TypeMapper());
			return cls.cast(obj);
		} catch (Exception e) {
			throw new SystemException("Could not parse " + cls.getSimpleName() + " xml. " + e.getMessage(), e);
		}
	}

	public static void writeFile(File file, XMLizable metadata) {
		writeString(file, writeToString(metadata));
	}

	/**
	 * XML of a metadata object as in a metadata file: the root element is named after its class.
	 */
	public static String writeToString(XMLizable metadata) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XmlOutputStream xout = new XmlOutputStream(out, true);
			xout.setPrefix("", NS);
			xout.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xout.startDocument();
			TypeMapper mapper = new TypeMapper();
			mapper.writeFieldXsiType(false);
			metadata.write(new QName(NS, metadata.getClass().getSimpleName()), xout, mapper);
			xout.endDocument();
			xout.close();
			return out.toString(StandardCharsets.UTF_8).replaceAll(" xsi:type=\"[^\"]*\"", "").replaceFirst("\\?><", "?>\n<");
		} catch (IOException e) {
			throw new SystemException("Could not write " + metadata.getClass().getSimpleName() + " xml", e);
		}
	}

	private static void writeString(File file, String content) {
		try {
			FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Could not write file " + file, e);
		}
	}
}
