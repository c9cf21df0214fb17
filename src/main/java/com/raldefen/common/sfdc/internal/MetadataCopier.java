package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and copies components in a metadata folder (Metadata API layout).
 */
public class MetadataCopier {
	private static final List<String> PROFILE_FOLDERS = Arrays.asList(MetadataType.Profile.getFolder(),
			MetadataType.PermissionSet.getFolder());

	/**
	 * Content items of the component: its file (or each file of a bundle) and its -meta.xml, or
	 * the xml element of a child component. Null when the folder does not have the component.
	 */
	public MetadataComponentContent readMetadataComponent(File dir, MetadataResource res) {
		String path = MetadataUtils.getFileName(res);
		if (path == null)
			return null;
		File file = new File(dir, path);
		MetadataComponentContent content = new MetadataComponentContent();
		if (res.getType().isChild()) {
			String xml = file.isFile() ? readChildren(file, res.getType()).get(res.getName()) : null;
			return xml == null ? null : content.add(res.getFullName(), xml);
		}
		if (file.isDirectory() && res.getType().isBundle()) {
			for (File f : FileUtils.listFiles(file, null, true).stream().sorted().toArray(File[]::new))
				content.add(file.toPath().relativize(f.toPath()).toString().replace('\\', '/'), read(f));
		} else {
			for (File f : Arrays.asList(file, new File(dir, path + "-meta.xml"))) {
				if (f.isFile())
					content.add(f.getName(), read(f));
			}
		}
		return content.getItems().isEmpty() ? null : content;
	}

	/**
	 * Text files as String, binary ones (containing a NUL byte) as byte[].
	 */
	private static Object read(File file) {
		try {
			byte[] bytes = FileUtils.readFileToByteArray(file);
			for (byte b : bytes) {
				if (b == 0)
					return bytes;
			}
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Could not read " + file, e);
		}
	}

	/**
	 * Child components of the given type in a parent file, by name, each as its xml element.
	 */
	public Map<String, String> readChildren(File parentFile, MetadataType childType) {
		Map<String, String> children = new LinkedHashMap<>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(parentFile).getDocumentElement();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element && node.getNodeName().equals(childType.getTag())) {
					NodeList names = ((Element) node).getElementsByTagName("fullName");
					StringWriter xml = new StringWriter();
					transformer.transform(new DOMSource(node), new StreamResult(xml));
					children.put(names.getLength() == 0 ? "" : names.item(0).getTextContent().trim(), xml.toString());
				}
			}
			return children;
		} catch (Exception e) {
			throw new SystemException("Could not read the " + childType + " components of " + parentFile, e);
		}
	}

	/**
	 * Copies each component's file or bundle folder, with its -meta.xml, from srcDir to destDir.
	 * Child components bring their whole parent file; the package.xml limits what is deployed.
	 */
	public void copyMetadataComponents(File srcDir, File destDir, List<MetadataResource> comps) {
		Set<String> paths = new LinkedHashSet<>();
		for (MetadataResource comp : comps) {
			boolean wildcard = "*".equals(comp.getFullName());
			paths.add(wildcard ? comp.getType().getFolder() : MetadataUtils.getFileName(comp));
		}
		paths.stream().filter(p -> p != null).forEach(p -> MetadataUtils.copyMetadataFile(srcDir, p, destDir));
	}

	public void applyTransformations(File dir, List<DeployTransformation> transformations) {
		if (transformations != null && transformations.contains(DeployTransformation.profilespermsets_only))
			keepProfilesAndPermsetsOnly(dir);
	}

	/**
	 * Limits package.xml to profiles and permission sets and removes the other component folders.
	 * The profiles keep their access entries for the removed components.
	 */
	private void keepProfilesAndPermsetsOnly(File dir) {
		File packageFile = new File(dir, "package.xml");
		Package pkg = MetadataUtils.readFile(packageFile, Package.class);
		pkg.setTypes(Arrays.stream(pkg.getTypes())
				.filter(t -> t.getName().equals(MetadataType.Profile.name()) || t.getName().equals(MetadataType.PermissionSet.name()))
				.toArray(PackageTypeMembers[]::new));
		MetadataUtils.writeFile(packageFile, pkg);
		File[] folders = dir.listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			if (!PROFILE_FOLDERS.contains(folder.getName()))
				FileUtils.deleteQuietly(folder);
		}
	}
}
