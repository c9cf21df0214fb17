// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class is the
// org's metadata: the metadata types it knows, listing, reading, retrieving (a zip in metadata API format
// with package.xml), deploying a zip (checked, then applied unless checkOnly or rolled back) and the
// create/update/upsert/delete/rename calls. Custom objects and fields are the org's schema itself, so a
// deployed field shows up in describe and SOQL at once; other components are kept as their files.
package stubs.sfserver;

import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;
import stubs.sfserver.Org.Comp;
import stubs.sfserver.Org.Field;
import stubs.sfserver.Org.Obj;
import stubs.sfserver.Org.RecordType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Meta keeps no component data of its own: it holds only the Org and the acting user id, and every
 * read or write goes to the Org's objects, fields, record types and per-type component maps. The
 * static TYPES and CHILDREN tables drive all of it: directory names, suffixes and in-folder or
 * meta-file flags decide file paths in entries, files and retrieve, and how parseItems turns zip
 * paths back into typed items. A deploy unzips, takes the shortest path ending in package.xml as
 * the base, then runs parseItems, checkPackage and check to mark items with problems. Items are
 * applied only if checkOnly is false and either nothing failed or rollbackOnError is off. Deploys
 * and the save calls share applyObject, applyField, applyRecordType and putChild. Child components
 * other than fields and record types are kept as parent-prefixed components whose stored XML is
 * their element, and objectInner splices them back into the object file.
 */
final class Meta {

    static final String NS = "http://soap.sforce.com/2006/04/metadata";

    /** xmlName → {directory, suffix, flags (m meta file, f in folder), child types}. */
    static final Map<String, String[]> TYPES = new LinkedHashMap<>();
    /** child type → element name in the parent's file. */
    static final Map<String, String> CHILDREN = new LinkedHashMap<>();

    static {
        // Only these nineteen types are known here, and unlike a Salesforce org, whose
        // describeMetadata lists many more, a deploy file from any other directory fails as an
        // unknown type.
        for (String line : """
                ApexClass classes cls m
                ApexComponent components component m
                ApexPage pages page m
                ApexTrigger triggers trigger m
                CustomApplication applications app -
                CustomLabels labels labels - CustomLabel
                CustomMetadata customMetadata md -
                CustomObject objects object - CustomField,ListView,RecordType,ValidationRule,WebLink,CompactLayout,FieldSet,BusinessProcess
                CustomTab tabs tab -
                Dashboard dashboards dashboard f
                Document documents - fm
                EmailTemplate email email fm
                Flow flows flow -
                Layout layouts layout -
                PermissionSet permissionsets permissionset -
                Profile profiles profile -
                RemoteSiteSetting remoteSiteSettings remoteSite -
                Report reports report f
                StaticResource staticresources resource m
                """.strip().split("\n")) {
            String[] t = line.split(" ");
            TYPES.put(t[0], new String[] { t[1], t[2].equals("-") ? null : t[2], t[3], t.length > 4 ? t[4] : "" });
        }
        for (String c : "CustomField:fields ListView:listViews RecordType:recordTypes ValidationRule:validationRules WebLink:webLinks CompactLayout:compactLayouts FieldSet:fieldSets BusinessProcess:businessProcesses CustomLabel:labels".split(" ")) {
            CHILDREN.put(c.split(":")[0], c.split(":")[1]);
        }
    }

    /** The order of the elements a CustomObject file is made of (a subset of the WSDL's, same order). */
    private static final List<String> OBJECT_ORDER = List.of("businessProcesses", "compactLayouts", "deploymentStatus", "description",
            "enableActivities", "enableReports", "enableSearch", "fieldSets", "fields", "label", "listViews", "nameField", "pluralLabel",
            "recordTypes", "sharingModel", "validationRules", "webLinks");

    static String idPrefix(String type) {
        return switch (type) {
            case "ApexClass" -> "01p";
            case "ApexTrigger" -> "01q";
            case "ApexPage" -> "066";
            case "ApexComponent" -> "099";
            case "StaticResource" -> "081";
            case "Layout" -> "00h";
            case "Report" -> "00O";
            case "ReportFolder", "DashboardFolder", "EmailFolder", "DocumentFolder" -> "00l";
            case "Dashboard" -> "01Z";
            case "ListView" -> "00B";
            case "CustomLabel" -> "101";
            case "ValidationRule" -> "03d";
            case "Profile" -> "00e";
            case "PermissionSet" -> "0PS";
            case "WebLink" -> "00b";
            case "EmailTemplate" -> "00X";
            case "Flow" -> "300";
            case "CustomTab" -> "01r";
            case "CustomMetadata" -> "m00";
            default -> "0Af";
        };
    }

    private final Org org;
    private final String user;

    Meta(Org org, String user) {
        this.org = org;
        this.user = user;
    }

    // ---------------------------------------------------------------- describe / list

    Map<String, Object> describe() {
        List<Map<String, Object>> objs = new ArrayList<>();
        TYPES.forEach((name, t) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("childXmlNames", t[3].isEmpty() ? List.of() : List.of(t[3].split(",")));
            m.put("directoryName", t[0]);
            m.put("inFolder", t[2].contains("f"));
            m.put("metaFile", t[2].contains("m"));
            m.put("suffix", t[1]);
            m.put("xmlName", name);
            objs.add(m);
        });
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("metadataObjects", objs);
        r.put("organizationNamespace", "");
        r.put("partialSaveAllowed", true);
        r.put("testRequired", false);
        return r;
    }

    /** Components of a type (with folder for in-folder types): {fullName, id, fileName, created, modified, by}. */
    List<Object[]> entries(String type, String folder) {
        List<Object[]> out = new ArrayList<>();
        String by = user;
        switch (type) {
            case "CustomObject" -> org.objects.values().stream().filter(o -> o.virtual == null && o.data)
                    .forEach(o -> out.add(new Object[] { o.name, o.custom ? Org.to18(o.durableId) : "", "objects/" + o.name + ".object", org.born, org.born, by }));
            case "CustomField" -> org.objects.values().stream().filter(o -> o.virtual == null).forEach(o -> o.fields.values().stream().filter(f -> f.custom)
                    .forEach(f -> out.add(new Object[] { o.name + "." + f.name, Org.to18(f.durableId), "objects/" + o.name + ".object", org.born, org.born, by })));
            case "RecordType" -> org.objects.values().forEach(o -> o.recordTypes.forEach(rt -> out.add(new Object[] { o.name + "." + rt.developerName, rt.id,
                    "objects/" + o.name + ".object", org.born, org.born, by })));
            case "CustomLabels" -> {
                if (!org.comps("CustomLabel").isEmpty()) {
                    out.add(new Object[] { "CustomLabels", "", "labels/CustomLabels.labels", org.born, org.born, by });
                }
            }
            default -> {
                boolean folderType = type.endsWith("Folder");
                String base = folderType ? type.replace("Email", "EmailTemplate").replace("Folder", "") : type;
                String[] t = TYPES.get(base);
                for (Comp c : org.comps(type).values()) {
                    if (folder != null && !folderType && t != null && t[2].contains("f") && !c.fullName.startsWith(folder + "/")) { // folder only counts for in-folder types
                        continue;
                    }
                    String file = CHILDREN.containsKey(type) ? parentFile(type, c.fullName)
                            : t == null ? type + "/" + c.fullName : folderType ? t[0] + "/" + c.fullName : t[0] + "/" + c.fullName + (t[1] == null ? "" : "." + t[1]);
                    out.add(new Object[] { c.fullName, c.id, file, c.created, c.modified, c.createdBy });
                }
            }
        }
        return out;
    }

    private static String parentFile(String childType, String fullName) {
        return childType.equals("CustomLabel") ? "labels/CustomLabels.labels" : "objects/" + fullName.substring(0, fullName.indexOf('.')) + ".object";
    }

    Map<String, Object> fileProps(String type, Object[] e) {
        Map<String, Object> m = new LinkedHashMap<>();
        String byName = userName((String) e[5]);
        m.put("createdById", e[5]);
        m.put("createdByName", byName);
        m.put("createdDate", e[3]);
        m.put("fileName", e[2]);
        m.put("fullName", e[0]);
        m.put("id", e[1]);
        m.put("lastModifiedById", e[5]);
        m.put("lastModifiedByName", byName);
        m.put("lastModifiedDate", e[4]);
        // Every component is reported as unmanaged with an empty namespace prefix, whereas
        // Salesforce reports the managed state and namespace of components that belong to an
        // installed package.
        m.put("manageableState", "unmanaged");
        m.put("namespacePrefix", "");
        m.put("type", type);
        return m;
    }

    private String userName(String id) {
        Map<String, Object> u = id == null ? null : org.user(id);
        return u == null ? "" : (String) u.get("Name");
    }

    // ---------------------------------------------------------------- file contents

    private static String doc(String root, String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " xmlns=\"" + NS + "\" xmlns:xsi=\"" + Xml.XSI
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" + inner + "</" + root + ">\n";
    }

    /** The children of a file's root element, as text. */
    static String inner(String xml) {
        Matcher m = Pattern.compile("(?s)^\\s*(<\\?xml[^>]*\\?>)?\\s*<([\\w:]+)[^>]*?(/>|>(.*)</\\2>)\\s*$").matcher(xml == null ? "" : xml);
        return m.matches() && m.group(4) != null ? m.group(4) : "";
    }

    private static String el(String name, Object v) {
        return v == null ? "" : "<" + name + ">" + Xml.esc(String.valueOf(v)) + "</" + name + ">";
    }

    static String fieldTypeLabel(Field f) {
        return switch (f.type) {
            case "string" -> f.autoNumber ? "Auto Number" : "Text(" + f.length + ")";
            case "textarea" -> f.length > 255 ? "Long Text Area(" + f.length + ")" : "Text Area(" + f.length + ")";
            case "reference" -> (f.cascadeDelete ? "Master-Detail(" : "Lookup(") + String.join(",", f.referenceTo) + ")";
            case "boolean" -> "Checkbox";
            case "double", "int" -> "Number(" + f.precision + ", " + f.scale + ")";
            case "currency" -> "Currency(" + f.precision + ", " + f.scale + ")";
            case "percent" -> "Percent(" + f.precision + ", " + f.scale + ")";
            case "datetime" -> "Date/Time";
            case "multipicklist" -> "Picklist (Multi-Select)";
            case "id" -> "Lookup()";
            default -> Character.toUpperCase(f.type.charAt(0)) + f.type.substring(1);
        };
    }

    private static String xmlType(Field f) {
        if (f.autoNumber) {
            return "AutoNumber";
        }
        return switch (f.type) {
            case "string" -> "Text";
            case "textarea" -> f.length > 255 ? "LongTextArea" : "TextArea";
            case "picklist" -> "Picklist";
            case "multipicklist" -> "MultiselectPicklist";
            case "boolean" -> "Checkbox";
            case "int", "double" -> "Number";
            case "currency" -> "Currency";
            case "percent" -> "Percent";
            case "date" -> "Date";
            case "datetime" -> "DateTime";
            case "email" -> "Email";
            case "phone" -> "Phone";
            case "url" -> "Url";
            case "reference" -> f.cascadeDelete && !f.nillable ? "MasterDetail" : "Lookup";
            default -> "Text";
        };
    }

    /** A custom field as its &lt;fields&gt; element. */
    static String fieldXml(Field f) {
        String t = xmlType(f);
        StringBuilder sb = new StringBuilder("<fields>").append(el("fullName", f.name));
        if (t.equals("Checkbox")) {
            sb.append(el("defaultValue", f.defaultValue == null ? "false" : f.defaultValue));
        }
        if (t.equals("AutoNumber")) {
            sb.append(el("displayFormat", f.autoFormat));
        }
        if (t.equals("Lookup")) {
            sb.append(el("deleteConstraint", "SetNull"));
        }
        if (f.externalId) {
            sb.append(el("externalId", true));
        }
        sb.append(el("label", f.label));
        if (t.matches("Text|TextArea|LongTextArea")) {
            sb.append(el("length", f.length));
        }
        if (t.matches("Number|Currency|Percent")) {
            sb.append(el("precision", f.precision));
        }
        if (f.type.equals("reference")) {
            sb.append(el("referenceTo", f.referenceTo.get(0))).append(el("relationshipLabel", Org.label(f.childName == null ? f.name : f.childName)))
                    .append(el("relationshipName", f.childName == null ? null : f.childName.replaceAll("__r$", "")));
            if (t.equals("MasterDetail")) {
                sb.append(el("relationshipOrder", 0));
            }
        }
        if (!t.matches("Checkbox|AutoNumber|MasterDetail|Lookup")) {
            sb.append(el("required", !f.nillable));
        }
        if (t.matches("Number|Currency|Percent")) {
            sb.append(el("scale", f.scale));
        }
        sb.append(el("type", t));
        if (f.unique) {
            sb.append(el("unique", true));
        }
        if (!f.picklist.isEmpty()) {
            sb.append("<valueSet>").append(f.restricted ? el("restricted", true) : "").append("<valueSetDefinition><sorted>false</sorted>");
            f.picklist.forEach(v -> sb.append("<value>").append(el("fullName", v)).append("<default>false</default>").append(el("label", v)).append("</value>"));
            sb.append("</valueSetDefinition></valueSet>");
        }
        if (t.equals("LongTextArea")) {
            sb.append(el("visibleLines", 3));
        }
        return sb.append("</fields>").toString();
    }

    static String recordTypeXml(RecordType rt) {
        StringBuilder sb = new StringBuilder("<recordTypes>").append(el("fullName", rt.developerName)).append(el("active", rt.active))
                .append(el("description", rt.description)).append(el("label", rt.name));
        rt.picklists.forEach((f, vals) -> {
            sb.append("<picklistValues>").append(el("picklist", f));
            vals.forEach(v -> sb.append("<values>").append(el("fullName", v)).append("<default>false</default></values>"));
            sb.append("</picklistValues>");
        });
        return sb.append("</recordTypes>").toString();
    }

    /** A CustomObject file's inner XML; only (null = all) limits the child components to those full names. */
    String objectInner(Obj o, Set<String> only) {
        Map<String, StringBuilder> parts = new LinkedHashMap<>();
        OBJECT_ORDER.forEach(k -> parts.put(k, new StringBuilder()));
        if (only == null) {
            if (o.custom) {
                parts.get("deploymentStatus").append(el("deploymentStatus", "Deployed"));
                parts.get("enableActivities").append(el("enableActivities", true));
                parts.get("enableReports").append(el("enableReports", true));
                parts.get("enableSearch").append(el("enableSearch", o.searchable));
                parts.get("label").append(el("label", o.label));
                Field nf = o.nameField();
                parts.get("nameField").append("<nameField>").append(nf.autoNumber ? el("displayFormat", nf.autoFormat) : "")
                        .append(el("label", nf.label)).append(el("type", nf.autoNumber ? "AutoNumber" : "Text")).append("</nameField>");
                parts.get("pluralLabel").append(el("pluralLabel", o.plural));
            }
            parts.get("sharingModel").append(el("sharingModel", o.sharingModel));
        }
        for (Field f : o.fields.values()) {
            if (f.custom && (only == null || only.contains(o.name + "." + f.name))) {
                parts.get("fields").append(fieldXml(f));
            }
        }
        for (RecordType rt : o.recordTypes) {
            if (only == null || only.contains(o.name + "." + rt.developerName)) {
                parts.get("recordTypes").append(recordTypeXml(rt));
            }
        }
        CHILDREN.forEach((type, element) -> {
            if (!type.equals("CustomLabel")) {
                for (Comp c : org.comps(type).values()) {
                    if (c.fullName.startsWith(o.name + ".") && (only == null || only.contains(c.fullName))) {
                        parts.get(element).append(c.xml);
                    }
                }
            }
        });
        StringBuilder sb = new StringBuilder();
        parts.values().forEach(sb::append);
        return sb.toString();
    }

    /** Files (path → bytes) of the given components, as a retrieve returns them. */
    Map<String, byte[]> files(Map<String, Set<String>> members) {
        Map<String, byte[]> out = new TreeMap<>();
        Map<String, Set<String>> objParts = new TreeMap<>();
        Set<String> labels = new TreeSet<>();
        members.forEach((type, names) -> {
            for (String n : names) {
                if (type.equals("CustomObject")) {
                    objParts.put(n, null);
                } else if (CHILDREN.containsKey(type) && !type.equals("CustomLabel")) {
                    String on = n.substring(0, n.indexOf('.'));
                    if (!objParts.containsKey(on) || objParts.get(on) != null) {
                        objParts.computeIfAbsent(on, k -> new HashSet<>()).add(n);
                    }
                } else if (type.equals("CustomLabel") || type.equals("CustomLabels")) {
                    labels.addAll(type.equals("CustomLabel") ? List.of(n) : org.comps("CustomLabel").keySet());
                } else {
                    Comp c = org.comps(type).get(n);
                    String[] t = TYPES.get(type.endsWith("Folder") ? type.replace("Email", "EmailTemplate").replace("Folder", "") : type);
                    if (c == null || t == null) {
                        continue;
                    }
                    if (type.endsWith("Folder")) {
                        out.put(t[0] + "/" + n + "-meta.xml", utf8(c.xml));
                        continue;
                    }
                    String path = t[0] + "/" + n + (t[1] == null ? "" : "." + t[1]);
                    if (c.body != null) {
                        out.put(path, c.body);
                        out.put(path + "-meta.xml", utf8(c.xml));
                    } else {
                        out.put(path, utf8(c.xml));
                    }
                }
            }
        });
        objParts.forEach((n, only) -> {
            Obj o = org.objects.get(n.toLowerCase());
            if (o != null) {
                out.put("objects/" + n + ".object", utf8(doc("CustomObject", objectInner(o, only))));
            }
        });
        if (!labels.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            labels.stream().map(l -> org.comps("CustomLabel").get(l)).filter(Objects::nonNull).forEach(c -> sb.append(c.xml));
            out.put("labels/CustomLabels.labels", utf8(doc("CustomLabels", sb.toString())));
        }
        return out;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** readMetadata: per existing name, the record's inner XML (fullName first). */
    List<String> read(String type, List<String> names) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            String fn = el("fullName", n);
            if (type.equals("CustomObject")) {
                Obj o = org.objects.get(n.toLowerCase());
                if (o != null && o.virtual == null) {
                    out.add(fn + objectInner(o, null));
                }
            } else if (type.equals("CustomField") || type.equals("RecordType")) {
                Obj o = n.contains(".") ? org.objects.get(n.substring(0, n.indexOf('.')).toLowerCase()) : null;
                String x = o == null ? null : objectInner(o, Set.of(n));
                if (x != null && !x.isEmpty()) {
                    out.add(fn + inner(x).replaceFirst("<fullName>[^<]*</fullName>", ""));
                }
            } else if (type.equals("CustomLabels")) {
                StringBuilder sb = new StringBuilder(fn);
                org.comps("CustomLabel").values().forEach(c -> sb.append(c.xml));
                out.add(sb.toString());
            } else {
                Comp c = org.comps(type).get(n);
                if (c != null) {
                    String in = CHILDREN.containsKey(type) ? inner(c.xml).replaceFirst("<fullName>[^<]*</fullName>", "") : inner(c.xml);
                    out.add(fn + (c.body != null ? el("content", Base64.getEncoder().encodeToString(c.body)) : "") + in);
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- retrieve

    /** A RetrieveResult (as a map) for the request's package, specific files or package names. */
    Map<String, Object> retrieve(Element req, String id) throws Exception {
        boolean single = Boolean.parseBoolean(Xml.text(req, "singlePackage"));
        Map<String, Set<String>> members = new LinkedHashMap<>();
        List<Map<String, Object>> messages = new ArrayList<>();
        String pkgFile = (single ? "" : "unpackaged/") + "package.xml";
        for (Element t : Xml.kids(Xml.kid(req, "unpackaged"), "types")) {
            String type = Xml.text(t, "name");
            Set<String> set = members.computeIfAbsent(type, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
            List<Object[]> all = entries(type, null);
            if (TYPES.containsKey(type) && TYPES.get(type)[2].contains("f")) {
                all.addAll(entries(type.replace("EmailTemplate", "Email") + "Folder", null));
            }
            for (String m : Xml.texts(t, "members")) {
                if (m.equals("*")) {
                    all.forEach(e -> set.add((String) e[0]));
                } else if (all.stream().anyMatch(e -> ((String) e[0]).equalsIgnoreCase(m))) {
                    set.add(all.stream().filter(e -> ((String) e[0]).equalsIgnoreCase(m)).findFirst().get()[0].toString());
                } else {
                    messages.add(Map.of("fileName", pkgFile, "problem", "Entity of type '" + type + "' named '" + m + "' cannot be found"));
                }
            }
        }
        for (String f : Xml.texts(req, "specificFiles")) {
            String path = f.replaceFirst("^unpackaged/", "");
            TYPES.forEach((type, t) -> {
                if (path.startsWith(t[0] + "/")) {
                    String n = path.substring(t[0].length() + 1).replaceAll("(-meta\\.xml)$", "");
                    n = t[1] == null ? n : n.replaceAll("\\." + Pattern.quote(t[1]) + "$", "");
                    members.computeIfAbsent(type, k -> new TreeSet<>()).add(n);
                }
            });
        }
        for (String p : Xml.texts(req, "packageNames")) {
            // The stub has no packages, so every requested package name only adds a "not found"
            // message, where Salesforce would retrieve the named package's components.
            messages.add(Map.of("fileName", p, "problem", "No package named '" + p + "' found"));
        }
        // folder members of in-folder types are folder components
        Map<String, Set<String>> resolved = new LinkedHashMap<>();
        members.forEach((type, names) -> names.forEach(n -> {
            boolean folder = TYPES.containsKey(type) && TYPES.get(type)[2].contains("f") && !n.contains("/");
            resolved.computeIfAbsent(folder ? type.replace("EmailTemplate", "Email") + "Folder" : type, k -> new TreeSet<>()).add(n);
        }));
        Map<String, byte[]> files = files(resolved);
        StringBuilder pkg = new StringBuilder();
        members.forEach((type, names) -> {
            pkg.append("    <types>\n");
            names.forEach(n -> pkg.append("        <members>").append(Xml.esc(n)).append("</members>\n"));
            pkg.append("        <name>").append(type).append("</name>\n    </types>\n");
        });
        String version = req == null ? SfServer.API : Objects.requireNonNullElse(Xml.text(req, "apiVersion"), SfServer.API);
        files.put("package.xml", utf8(doc("Package", pkg + "    <version>" + version + "</version>\n")));
        List<Map<String, Object>> props = new ArrayList<>();
        resolved.forEach((type, names) -> {
            List<Object[]> es = entries(type, null);
            for (String n : names) {
                es.stream().filter(e -> e[0].equals(n)).findFirst().ifPresent(e -> {
                    Map<String, Object> fp = fileProps(type, e);
                    fp.put("fileName", (single ? "" : "unpackaged/") + e[2]);
                    props.add(fp);
                });
            }
        });
        props.add(fileProps("Package", new Object[] { pkgFile, "", pkgFile, Instant.now(), Instant.now(), user }));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zos.putNextEntry(new ZipEntry((single ? "" : "unpackaged/") + e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        // A Salesforce retrieve is asynchronous and is polled by id until done; here the result is
        // complete at once and always reports success, even when members were not found.
        r.put("done", true);
        r.put("fileProperties", props);
        r.put("id", id);
        r.put("messages", messages);
        r.put("status", "Succeeded");
        r.put("success", true);
        r.put("zipFile", Base64.getEncoder().encodeToString(bos.toByteArray()));
        return r;
    }

    // ---------------------------------------------------------------- deploy

    /** One component of a deploy: what it is, where it came from, and its content. */
    private static final class Item {
        String type, fullName, file, xml, problem;
        byte[] body;
        Element dom;
        boolean delete;
        int line, col;
    }

    /** Deploys (or with checkOnly, only checks) a zip; returns the DeployResult as a map, with details. */
    Map<String, Object> deploy(byte[] zip, boolean checkOnly, boolean rollbackOnError, String id) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    files.put(e.getName().replace('\\', '/'), zis.readAllBytes());
                }
            }
        }
        String base = files.keySet().stream().filter(p -> p.endsWith("package.xml")).map(p -> p.substring(0, p.length() - 11)).min(Comparator.comparingInt(String::length)).orElse(null);
        List<Item> items = new ArrayList<>();
        List<Map<String, Object>> fails = new ArrayList<>(), oks = new ArrayList<>();
        Instant now = Instant.now();
        if (base == null) {
            Item i = new Item();
            i.file = "package.xml";
            i.fullName = "package.xml";
            i.problem = "No package.xml found";
            fails.add(message(i, false, now));
        } else {
            Map<String, byte[]> rel = new LinkedHashMap<>();
            files.forEach((p, b) -> {
                if (p.startsWith(base)) {
                    rel.put(p.substring(base.length()), b);
                }
            });
            parseItems(rel, items);
            checkPackage(rel, items);
            for (Item i : items) {
                if (i.problem == null) {
                    check(i, items);
                }
            }
        }
        boolean anyFail = items.stream().anyMatch(i -> i.problem != null) || !fails.isEmpty();
        boolean apply = !checkOnly && (!anyFail || !rollbackOnError);
        for (Item i : items) {
            if (i.problem != null) {
                fails.add(message(i, false, now));
                continue;
            }
            boolean existed = exists(i);
            Map<String, Object> ok = message(i, true, now);
            ok.put("changed", !i.delete);
            ok.put("created", !existed && !i.delete);
            ok.put("deleted", i.delete);
            if (apply) {
                applyItem(i);
            }
            ok.put("id", idOf(i));
            oks.add(ok);
        }
        if (base != null) {
            Item pk = new Item();
            pk.file = "package.xml";
            pk.fullName = "package.xml";
            oks.add(message(pk, true, now));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("checkOnly", checkOnly);
        r.put("completedDate", Instant.now());
        r.put("createdBy", user);
        r.put("createdByName", userName(user));
        r.put("createdDate", now);
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("componentFailures", fails);
        details.put("componentSuccesses", oks);
        // No Apex tests are run here, so the result always shows zero tests and no failures, while
        // Salesforce can run tests as part of a deploy and requires them for production deploys.
        details.put("runTestResult", Map.of("numFailures", 0, "numTestsRun", 0, "totalTime", 0.0));
        r.put("details", details);
        // As with retrieve, Salesforce deploys run asynchronously and are polled for status, but
        // here the DeployResult is already done when returned.
        r.put("done", true);
        r.put("id", id);
        r.put("ignoreWarnings", false);
        r.put("lastModifiedDate", Instant.now());
        r.put("numberComponentErrors", fails.size());
        r.put("numberComponentsDeployed", anyFail && rollbackOnError ? 0 : oks.size() - (base == null ? 0 : 1));
        r.put("numberComponentsTotal", items.size() + (base == null ? 1 : 0));
        r.put("rollbackOnError", rollbackOnError);
        r.put("runTestsEnabled", false);
        r.put("startDate", now);
        r.put("status", !anyFail ? "Succeeded" : apply ? "SucceededPartial" : "Failed");
        r.put("success", !anyFail);
        return r;
    }

    private Map<String, Object> message(Item i, boolean ok, Instant now) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("changed", false);
        if (!ok && i.line > 0) {
            m.put("columnNumber", i.col);
        }
        m.put("componentType", i.type == null ? "" : i.type);
        m.put("created", false);
        m.put("createdDate", now);
        m.put("deleted", false);
        m.put("fileName", i.file);
        m.put("fullName", i.fullName);
        if (!ok && i.line > 0) {
            m.put("lineNumber", i.line);
        }
        if (!ok) {
            m.put("problem", i.problem);
            m.put("problemType", "Error");
        }
        m.put("success", ok);
        return m;
    }

    private void parseItems(Map<String, byte[]> rel, List<Item> items) {
        for (Map.Entry<String, byte[]> e : rel.entrySet()) {
            String path = e.getKey();
            if (path.equals("package.xml") || path.matches("destructiveChanges(Pre|Post)?\\.xml")) {
                if (!path.equals("package.xml")) {
                    try {
                        for (Element t : Xml.kids(Xml.parse(e.getValue()), "types")) {
                            for (String m : Xml.texts(t, "members")) {
                                Item i = new Item();
                                i.type = Xml.text(t, "name");
                                i.fullName = m;
                                i.file = path;
                                i.delete = true;
                                items.add(i);
                            }
                        }
                    } catch (Exception ex) {
                        Item i = new Item();
                        i.file = path;
                        i.fullName = path;
                        i.problem = "Error parsing file: " + ex.getMessage();
                        items.add(i);
                    }
                }
                continue;
            }
            String[] seg = path.split("/");
            Item i = new Item();
            i.file = path;
            for (Map.Entry<String, String[]> t : TYPES.entrySet()) {
                String[] d = t.getValue();
                if (!seg[0].equals(d[0])) {
                    continue;
                }
                boolean inFolder = d[2].contains("f");
                if (inFolder && seg.length == 2 && path.endsWith("-meta.xml")) {
                    i.type = t.getKey().replace("EmailTemplate", "Email") + "Folder";
                    i.fullName = seg[1].substring(0, seg[1].length() - 9);
                } else if (path.endsWith("-meta.xml") && d[2].contains("m")) {
                    i = null;
                } else {
                    String name = path.substring(d[0].length() + 1);
                    i.type = t.getKey();
                    i.fullName = d[1] == null ? name : name.replaceAll("\\." + Pattern.quote(d[1]) + "$", "");
                    if (d[2].contains("m")) {
                        i.body = e.getValue();
                        byte[] meta = rel.get(path + "-meta.xml");
                        if (meta == null) {
                            i.problem = "Could not find the metadata file " + path + "-meta.xml";
                        }
                        i.xml = meta == null ? null : new String(meta, StandardCharsets.UTF_8);
                    }
                }
                break;
            }
            if (i == null) {
                continue;
            }
            if (i.type == null) {
                i.fullName = path;
                i.problem = "Unknown type name for file " + path;
            } else if (i.xml == null && i.body == null) {
                i.xml = new String(e.getValue(), StandardCharsets.UTF_8);
            }
            if (i.xml != null && i.problem == null) {
                try {
                    i.dom = Xml.parse(i.xml.getBytes(StandardCharsets.UTF_8));
                } catch (SAXParseException ex) {
                    i.problem = "Error parsing file: " + ex.getMessage();
                    i.line = ex.getLineNumber();
                    i.col = ex.getColumnNumber();
                } catch (Exception ex) {
                    i.problem = "Error parsing file: " + ex.getMessage();
                }
            }
            items.add(i);
        }
    }

    /** Members named in package.xml must come with the zip. */
    private void checkPackage(Map<String, byte[]> rel, List<Item> items) {
        try {
            for (Element t : Xml.kids(Xml.parse(rel.get("package.xml")), "types")) {
                String type = Xml.text(t, "name");
                for (String m : Xml.texts(t, "members")) {
                    boolean child = CHILDREN.containsKey(type);
                    if (m.equals("*") || child || items.stream().anyMatch(i -> !i.delete && m.equalsIgnoreCase(i.fullName))) {
                        continue;
                    }
                    Item i = new Item();
                    i.type = type;
                    i.fullName = m;
                    i.file = "package.xml";
                    i.problem = "An object '" + m + "' of type " + type + " was named in package.xml, but was not found in zipped directory";
                    items.add(i);
                }
            }
        } catch (Exception ex) {
            Item i = new Item();
            i.file = "package.xml";
            i.fullName = "package.xml";
            i.problem = "Error parsing file: " + ex.getMessage();
            items.add(i);
        }
    }

    /** What the org would refuse of this component. */
    private void check(Item i, List<Item> all) {
        if (i.delete) {
            if (!exists(i)) {
                i.problem = "No " + i.type + " named: " + i.fullName + " found";
            }
            return;
        }
        String body = i.body == null ? null : new String(i.body, StandardCharsets.UTF_8);
        String code = body == null ? "" : body.replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*|'(\\\\.|[^'\\\\])*'", " ");
        // Apex is not compiled here. Only braces are counted after comments and single-quoted
        // strings are blanked, and the declared class or trigger name and header are matched,
        // while Salesforce compiles the code and reports any compile error.
        if (i.type.equals("ApexClass") || i.type.equals("ApexTrigger")) {
            int depth = 0, line = 1;
            for (char ch : code.toCharArray()) {
                line += ch == '\n' ? 1 : 0;
                depth += ch == '{' ? 1 : ch == '}' ? -1 : 0;
                if (depth < 0) {
                    fail(i, "Unexpected token '}'.", line);
                    return;
                }
            }
            if (depth > 0) {
                fail(i, "Expecting '}' but was: '<EOF>'", line);
                return;
            }
        }
        if (i.type.equals("ApexClass")) {
            Matcher m = Pattern.compile("(?i)\\b(class|interface|enum)\\s+(\\w+)").matcher(code);
            if (!m.find()) {
                fail(i, "Unexpected token. Expecting a class, interface or enum declaration.", 1);
            } else if (!m.group(2).equalsIgnoreCase(i.fullName)) {
                fail(i, "Invalid type name: the class " + m.group(2) + " must be declared in a file named " + m.group(2) + ".cls", 1);
            }
        } else if (i.type.equals("ApexTrigger")) {
            // Only the trigger's header is checked: its name, a known or deployed object, and its
            // events. The body is not checked beyond the brace count above.
            Matcher m = Pattern.compile("(?is)^\\s*trigger\\s+(\\w+)\\s+on\\s+(\\w+)\\s*\\(([^)]*)\\)").matcher(code);
            if (!m.find()) {
                fail(i, "Unexpected token. Expecting: trigger <name> on <SObject> (<events>)", 1);
            } else if (!m.group(1).equalsIgnoreCase(i.fullName)) {
                fail(i, "Invalid trigger name: " + m.group(1), 1);
            } else if (!org.objects.containsKey(m.group(2).toLowerCase()) && all.stream().noneMatch(o -> "CustomObject".equals(o.type) && o.fullName.equalsIgnoreCase(m.group(2)))) {
                fail(i, "Invalid SObject type name: " + m.group(2), 1);
            } else if (!m.group(3).toLowerCase().matches("\\s*(before|after)\\s+(insert|update|delete|undelete)(\\s*,\\s*(before|after)\\s+(insert|update|delete|undelete))*\\s*")) {
                fail(i, "Invalid trigger event: " + m.group(3).trim(), 1);
            }
        } else if (i.type.equals("CustomObject")) {
            Obj existing = org.objects.get(i.fullName.toLowerCase());
            if (existing == null && !i.fullName.endsWith("__c")) {
                fail(i, "Cannot create a new component with the namespace: . Only components in the same namespace as the organization can be created through the API", 0);
            } else if (existing == null && Xml.text(i.dom, "label") == null) {
                fail(i, "Must specify a non-empty label for the CustomObject", 0);
            } else {
                for (Element f : Xml.kids(i.dom, "fields")) {
                    String problem = fieldProblem(f, all);
                    if (problem != null) {
                        fail(i, problem, 0);
                        return;
                    }
                }
            }
        }
    }

    private String fieldProblem(Element f, List<Item> all) {
        String name = Xml.text(f, "fullName"), type = Xml.text(f, "type");
        if (name == null || (!name.endsWith("__c") && type != null)) {
            return name == null ? "Field name is required" : null;
        }
        if (type != null && !type.matches("Text|TextArea|LongTextArea|Html|Picklist|MultiselectPicklist|Checkbox|Number|Currency|Percent|Date|DateTime|Email|Phone|Url|Lookup|MasterDetail|AutoNumber")) {
            return "Field " + name + ": bad value for restricted picklist field: " + type;
        }
        String ref = Xml.text(f, "referenceTo");
        if (type != null && type.matches("Lookup|MasterDetail") && (ref == null || (!org.objects.containsKey(ref.toLowerCase())
                && all.stream().noneMatch(o -> "CustomObject".equals(o.type) && o.fullName.equalsIgnoreCase(ref))))) {
            return "Field " + name + ": referenceTo value of '" + ref + "' does not resolve to a valid sObject type";
        }
        if (Xml.text(f, "label") == null) {
            return "Field " + name + ": Must specify a non-empty label";
        }
        return null;
    }

    private static void fail(Item i, String problem, int line) {
        i.problem = problem;
        i.line = line;
        i.col = line > 0 ? 1 : 0;
    }

    private boolean exists(Item i) {
        return switch (i.type) {
            case "CustomObject" -> org.objects.containsKey(i.fullName.toLowerCase());
            case "CustomField" -> i.fullName.contains(".") && org.objects.containsKey(i.fullName.split("\\.")[0].toLowerCase())
                    && org.objects.get(i.fullName.split("\\.")[0].toLowerCase()).field(i.fullName.split("\\.")[1]) != null;
            case "CustomLabels" -> !org.comps("CustomLabel").isEmpty();
            default -> org.comps(i.type).containsKey(i.fullName);
        };
    }

    private String idOf(Item i) {
        return entries(i.type, null).stream().filter(e -> ((String) e[0]).equalsIgnoreCase(i.fullName)).map(e -> (String) e[1]).findFirst().orElse(null);
    }

    private void applyItem(Item i) {
        if (i.delete) {
            delete(i.type, i.fullName);
            return;
        }
        switch (i.type) {
            case "CustomObject" -> applyObject(i.fullName, i.dom);
            case "CustomLabels" -> Xml.kids(i.dom, "labels").forEach(l -> putChild("CustomLabel", Xml.text(l, "fullName"), l));
            default -> {
                Comp c = new Comp();
                c.type = i.type;
                c.fullName = i.fullName;
                c.xml = i.xml;
                c.body = i.body;
                org.putComp(c, user);
            }
        }
    }

    private void putChild(String type, String fullName, Element e) {
        Comp c = new Comp();
        c.type = type;
        c.fullName = fullName;
        String local = fullName.contains(".") && !type.equals("CustomLabel") ? fullName.substring(fullName.indexOf('.') + 1) : fullName;
        c.xml = "<" + CHILDREN.get(type) + ">" + Xml.serialize(e, false).replaceFirst("<fullName>[^<]*</fullName>", "<fullName>" + Xml.esc(local) + "</fullName>")
                + "</" + CHILDREN.get(type) + ">";
        org.putComp(c, user);
    }

    /** A CustomObject file (or element) applied to the schema: object properties, fields, record types, other children. */
    void applyObject(String name, Element dom) {
        Obj o = org.objects.get(name.toLowerCase());
        if (o == null) {
            Map<String, Object> spec = new LinkedHashMap<>();
            Set<String> used = new HashSet<>();
            org.objects.values().forEach(x -> used.add(x.prefix));
            String prefix = "a00";
            for (int n = 0; used.contains(prefix); n++) {
                prefix = "a0" + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(n);
            }
            spec.put("prefix", prefix);
            spec.put("owner", true);
            spec.put("searchable", Boolean.parseBoolean(Xml.text(dom, "enableSearch")));
            Element nf = Xml.kid(dom, "nameField");
            boolean auto = nf != null && "AutoNumber".equals(Xml.text(nf, "type"));
            String nameLabel = nf == null || Xml.text(nf, "label") == null ? "Name" : Xml.text(nf, "label");
            spec.put("fields", Map.of("Name", auto ? "string|30|name|auto=" + Xml.text(nf, "displayFormat") + "|label=" + nameLabel : "string|80|name|req|label=" + nameLabel));
            o = org.defineObject(name, spec);
        }
        org.touch();
        if (Xml.text(dom, "label") != null) {
            o.label = Xml.text(dom, "label");
        }
        if (Xml.text(dom, "pluralLabel") != null) {
            o.plural = Xml.text(dom, "pluralLabel");
        }
        if (Xml.text(dom, "sharingModel") != null) {
            o.sharingModel = Xml.text(dom, "sharingModel");
        }
        for (Element f : Xml.kids(dom, "fields")) {
            applyField(o, f);
        }
        for (Element rt : Xml.kids(dom, "recordTypes")) {
            applyRecordType(o, rt);
        }
        for (Map.Entry<String, String> c : CHILDREN.entrySet()) {
            if (!c.getKey().matches("CustomField|RecordType|CustomLabel")) {
                for (Element e : Xml.kids(dom, c.getValue())) {
                    putChild(c.getKey(), o.name + "." + Xml.text(e, "fullName"), e);
                }
            }
        }
    }

    void applyField(Obj o, Element f) {
        String name = Xml.text(f, "fullName");
        name = name.contains(".") ? name.substring(name.indexOf('.') + 1) : name;
        String type = Xml.text(f, "type");
        if (type == null || !name.endsWith("__c")) {
            return;
        }
        StringBuilder spec = new StringBuilder(switch (type) {
            case "Text" -> "string|" + Objects.requireNonNullElse(Xml.text(f, "length"), "255");
            case "TextArea" -> "textarea|255";
            case "LongTextArea", "Html" -> "textarea|" + Objects.requireNonNullElse(Xml.text(f, "length"), "32768");
            case "Picklist" -> "picklist";
            case "MultiselectPicklist" -> "multipicklist";
            case "Checkbox" -> "boolean|default=" + Objects.requireNonNullElse(Xml.text(f, "defaultValue"), "false");
            case "Number", "Currency", "Percent" -> (type.equals("Number") ? "double" : type.toLowerCase()) + "|"
                    + Objects.requireNonNullElse(Xml.text(f, "precision"), "18") + "," + Objects.requireNonNullElse(Xml.text(f, "scale"), "0");
            case "Date" -> "date";
            case "DateTime" -> "datetime";
            case "Email" -> "email";
            case "Phone" -> "phone";
            case "Url" -> "url";
            case "Lookup", "MasterDetail" -> "reference|ref=" + Xml.text(f, "referenceTo") + "|rel=" + name.replaceAll("__c$", "__r")
                    + (Xml.text(f, "relationshipName") == null ? "" : "|child=" + Xml.text(f, "relationshipName") + "__r")
                    + (type.equals("MasterDetail") ? "|cascade|req" : "");
            case "AutoNumber" -> "string|30|auto=" + Xml.text(f, "displayFormat");
            default -> "string";
        });
        spec.append("|label=").append(Objects.requireNonNullElse(Xml.text(f, "label"), Org.label(name)));
        if ("true".equals(Xml.text(f, "required"))) {
            spec.append("|req");
        }
        if ("true".equals(Xml.text(f, "externalId"))) {
            spec.append("|ext");
        }
        if ("true".equals(Xml.text(f, "unique"))) {
            spec.append("|unique");
        }
        Element vs = Xml.kid(f, "valueSet");
        if (vs != null) {
            List<String> vals = new ArrayList<>();
            Xml.kids(Xml.kid(vs, "valueSetDefinition"), "value").forEach(v -> vals.add(Xml.text(v, "fullName")));
            if (!vals.isEmpty()) {
                spec.append("|pick=").append(String.join(";", vals));
            }
            if ("true".equals(Xml.text(vs, "restricted"))) {
                spec.append("|restricted");
            }
        }
        Field old = o.field(name);
        Field nf = org.addField(o, name, spec.toString());
        if (old != null) {
            nf.durableId = old.durableId;
        }
    }

    private void applyRecordType(Obj o, Element e) {
        String dev = Xml.text(e, "fullName");
        dev = dev.contains(".") ? dev.substring(dev.indexOf('.') + 1) : dev;
        String devName = dev;
        RecordType rt = o.recordTypes.stream().filter(r -> r.developerName.equalsIgnoreCase(devName)).findFirst().orElse(null);
        if (rt == null) {
            rt = new RecordType();
            rt.id = org.newId("012");
            rt.developerName = dev;
            o.recordTypes.add(rt);
            if (o.field("RecordTypeId") == null) {
                org.addField(o, "RecordTypeId", "reference|ref=RecordType|rel=RecordType");
            }
        }
        rt.name = Objects.requireNonNullElse(Xml.text(e, "label"), dev);
        rt.active = !"false".equals(Xml.text(e, "active"));
        rt.description = Xml.text(e, "description");
        rt.picklists.clear();
        for (Element pv : Xml.kids(e, "picklistValues")) {
            rt.picklists.put(Xml.text(pv, "picklist"), Xml.kids(pv, "values").stream().map(v -> Xml.text(v, "fullName")).toList());
        }
    }

    /** Removes a component; false when there was none. */
    boolean delete(String type, String fullName) {
        org.touch();
        switch (type) {
            case "CustomObject" -> {
                Obj o = org.objects.remove(fullName.toLowerCase());
                if (o == null) {
                    return false;
                }
                org.data.remove(fullName.toLowerCase());
                CHILDREN.keySet().forEach(t -> org.comps(t).keySet().removeIf(n -> n.startsWith(o.name + ".")));
                return true;
            }
            case "CustomField" -> {
                String[] p = fullName.split("\\.");
                Obj o = org.objects.get(p[0].toLowerCase());
                return o != null && p.length == 2 && p[1].endsWith("__c") && o.fields.remove(p[1].toLowerCase()) != null;
            }
            case "RecordType" -> {
                String[] p = fullName.split("\\.");
                Obj o = org.objects.get(p[0].toLowerCase());
                return o != null && o.recordTypes.removeIf(r -> r.developerName.equalsIgnoreCase(p[1]));
            }
            default -> {
                return org.comps(type).remove(fullName) != null;
            }
        }
    }

    // ---------------------------------------------------------------- CRUD calls

    /** create/update/upsert of one metadata element; returns the SaveResult/UpsertResult map. */
    Map<String, Object> save(String op, Element md) {
        String type = md.getAttributeNS(Xml.XSI, "type").replaceFirst("^.*:", "");
        String fullName = Xml.text(md, "fullName");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("fullName", fullName);
        boolean existed = fullName != null && existsAny(type, fullName);
        String err = null;
        if (fullName == null) {
            err = "Required field is missing: fullName";
        } else if (op.equals("create") && existed) {
            err = "There is already a " + type + " named " + fullName + " on this page.";
        } else if (op.equals("update") && !existed) {
            err = "In field: fullName - no " + type + " named " + fullName + " found";
        } else if (!TYPES.containsKey(type) && !CHILDREN.containsKey(type) && !type.endsWith("Folder")) {
            err = "Unknown type name '" + type + "' specified";
        }
        if (err == null) {
            err = apply(type, fullName, md);
        }
        if (op.equals("upsert")) {
            r.put("created", err == null && !existed);
        }
        if (err != null) {
            r.put("errors", List.of(Map.of("message", err, "statusCode", op.equals("create") && existed ? "DUPLICATE_DEVELOPER_NAME" : "INVALID_CROSS_REFERENCE_KEY")));
        }
        r.put("success", err == null);
        return r;
    }

    private boolean existsAny(String type, String fullName) {
        return entries(type, null).stream().anyMatch(e -> ((String) e[0]).equalsIgnoreCase(fullName));
    }

    private String apply(String type, String fullName, Element md) {
        String objName = fullName.contains(".") ? fullName.substring(0, fullName.indexOf('.')) : null;
        Obj o = objName == null ? null : org.objects.get(objName.toLowerCase());
        switch (type) {
            case "CustomObject" -> applyObject(fullName, md);
            case "CustomField" -> {
                if (o == null) {
                    return "Cannot find the object " + objName;
                }
                String problem = fieldProblem(md, List.of());
                if (problem != null) {
                    return problem;
                }
                applyField(o, md);
            }
            case "RecordType" -> {
                if (o == null) {
                    return "Cannot find the object " + objName;
                }
                applyRecordType(o, md);
            }
            default -> {
                if (CHILDREN.containsKey(type)) {
                    if (!type.equals("CustomLabel") && o == null) {
                        return "Cannot find the object " + objName;
                    }
                    putChild(type, fullName, md);
                    return null;
                }
                Comp c = new Comp();
                c.type = type;
                c.fullName = fullName;
                String content = Xml.text(md, "content");
                StringBuilder in = new StringBuilder();
                for (Element k : Xml.kids(md, null)) {
                    if (!k.getLocalName().matches("fullName|content")) {
                        in.append(Xml.serialize(k, true));
                    }
                }
                String[] t = TYPES.get(type);
                if (t != null && t[2].contains("m")) {
                    c.body = content == null ? new byte[0] : Base64.getDecoder().decode(content.trim());
                }
                c.xml = doc(type, in.toString());
                org.putComp(c, user);
            }
        }
        return null;
    }

    Map<String, Object> rename(String type, String oldName, String newName) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("fullName", newName);
        Comp c = org.comps(type).get(oldName);
        if (c == null || org.comps(type).containsKey(newName)) {
            r.put("errors", List.of(Map.of("message", c == null ? "In field: fullName - no " + type + " named " + oldName + " found"
                    : "There is already a " + type + " named " + newName, "statusCode", "INVALID_CROSS_REFERENCE_KEY")));
            r.put("success", false);
            return r;
        }
        org.comps(type).remove(oldName);
        c.fullName = newName;
        if (CHILDREN.containsKey(type)) {
            String local = newName.contains(".") && !type.equals("CustomLabel") ? newName.substring(newName.indexOf('.') + 1) : newName;
            c.xml = c.xml.replaceFirst("<fullName>[^<]*</fullName>", "<fullName>" + Xml.esc(local) + "</fullName>");
        }
        org.comps(type).put(newName, c);
        r.put("success", true);
        return r;
    }
}
