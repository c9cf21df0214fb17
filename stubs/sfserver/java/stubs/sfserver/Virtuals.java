// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class computes
// the rows of the org's read-only setup objects from its schema and metadata components, so that SOQL on
// ApexClass, ApexTrigger, ApexPage, ExternalString (custom labels), Layout, ListView, WebLink, Report, Folder, ValidationRule, GlobalValueSet,
// RecordType, EntityDefinition, FieldDefinition, MetadataComponentDependency, EntityLimit and ApexCodeCoverageAggregate (from
// the test classes' calls) always reflects the current state. ExternalString rows can
// also be written (tooling DML): they become custom labels.
package stubs.sfserver;

import stubs.sfserver.Org.Comp;
import stubs.sfserver.Org.Field;
import stubs.sfserver.Org.Obj;
import stubs.sfserver.Org.RecordType;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the rows of each read-only setup object anew on every call, from the org's objects,
 * fields and record types and from its stored metadata components. Each row is a case-insensitive
 * map seeded by row with Id, __type and, for component rows, audit fields. saveLabel turns a
 * written ExternalString row back into a CustomLabel component.
 */
final class Virtuals {

    private Virtuals() {
    }

    static List<Map<String, Object>> rows(Org org, Obj o) {
        List<Map<String, Object>> out = new ArrayList<>();
        switch (o.virtual) {
            case "EntityDefinition" -> {
                for (Obj e : org.objects.values()) {
                    Map<String, Object> r = row(out, o, e.durableId, null);
                    r.put("DurableId", e.durableId);
                    r.put("QualifiedApiName", e.name);
                    r.put("DeveloperName", e.name.replaceAll("__c$", ""));
                    r.put("MasterLabel", e.label);
                    r.put("Label", e.label);
                    r.put("PluralLabel", e.plural);
                    r.put("KeyPrefix", e.prefix);
                    // IsCustomizable and the workflow and process flags here follow only whether
                    // the object is virtual, and IsEverUpdatable copies IsEverCreatable, whereas
                    // Salesforce sets each of these per object.
                    r.put("IsCustomizable", e.virtual == null);
                    r.put("IsQueryable", true);
                    r.put("IsEverCreatable", e.createable());
                    r.put("IsEverUpdatable", e.createable());
                    r.put("IsEverDeletable", e.deletable);
                    r.put("IsSearchLayoutable", e.searchable);
                    r.put("IsCompactLayoutable", e.data && e.virtual == null);
                    r.put("IsWorkflowEnabled", e.virtual == null);
                    r.put("IsProcessEnabled", e.virtual == null);
                    r.put("IsAutoActivityCaptureEnabled", false);
                    r.put("InternalSharingModel", e.sharingModel);
                    // ExternalSharingModel copies InternalSharingModel in this stub, while
                    // Salesforce keeps the two settings separate, so they may differ there.
                    r.put("ExternalSharingModel", e.sharingModel);
                }
            }
            case "FieldDefinition" -> {
                for (Obj e : org.objects.values()) {
                    for (Field f : e.fields.values()) {
                        Map<String, Object> r = row(out, o, f.durableId, null);
                        r.put("DurableId", f.durableId);
                        r.put("EntityDefinitionId", e.durableId);
                        r.put("QualifiedApiName", f.name);
                        r.put("DeveloperName", f.name.replaceAll("__c$", ""));
                        r.put("MasterLabel", f.label);
                        r.put("Label", f.label);
                        r.put("DataType", Meta.fieldTypeLabel(f));
                        r.put("Length", f.length);
                        r.put("IsNillable", f.nillable);
                        r.put("IsCalculated", f.calculated);
                    }
                }
            }
            case "RecordType" -> {
                for (Obj e : org.objects.values()) {
                    for (RecordType rt : e.recordTypes) {
                        Map<String, Object> r = row(out, o, rt.id, null);
                        r.put("Name", rt.name);
                        r.put("DeveloperName", rt.developerName);
                        r.put("SobjectType", e.name);
                        r.put("IsActive", rt.active);
                        r.put("Description", rt.description);
                    }
                }
            }
            case "ApexCodeCoverageAggregate" -> coverage(org, o, out);
            case "EntityLimit" -> {
                for (Obj e : org.objects.values()) {
                    if (e.virtual != null || !e.data) {
                        continue;
                    }
                    long rules = org.comps("ValidationRule").values().stream()
                            .filter(c -> c.fullName.startsWith(e.name + ".") && Boolean.parseBoolean(tag(c.xml, "active", "true"))).count();
                    // The maxima 500, 40, 100 and 200 are fixed here, while on Salesforce these
                    // limits depend on the org's edition.
                    Object[][] limits = { { "CustomFields", "Custom Fields", 500, e.fields.values().stream().filter(f -> f.custom).count() },
                            { "CustomRelationshipFields", "Custom Relationship Fields", 40, e.fields.values().stream().filter(f -> f.custom && f.type.equals("reference")).count() },
                            { "ActiveValidationRules", "Active Validation Rules", 100, rules }, { "RecordTypes", "Record Types", 200, (long) e.recordTypes.size() } };
                    for (Object[] l : limits) {
                        Map<String, Object> r = row(out, o, Org.to18(String.format("0Lm%012d", out.size() + 1)), null);
                        r.put("DurableId", e.name + "." + l[0]);
                        r.put("EntityDefinitionId", e.durableId);
                        r.put("Type", l[0]);
                        r.put("Label", l[1]);
                        r.put("Max", l[2]);
                        r.put("Remaining", (int) l[2] - ((Long) l[3]).intValue());
                    }
                }
            }
            case "MetadataComponentDependency" -> dependencies(org, o, out);
            default -> {
                String type = switch (o.virtual) {
                    case "ExternalString" -> "CustomLabel";
                    case "Folder" -> "ReportFolder";
                    default -> o.virtual;
                };
                for (Comp c : org.comps(type).values()) {
                    Map<String, Object> r = row(out, o, c.id, c);
                    String xml = c.xml == null ? "" : c.xml;
                    String last = c.fullName.substring(c.fullName.lastIndexOf(c.fullName.contains("/") ? '/' : '.') + 1);
                    switch (o.virtual) {
                        case "ApexClass", "ApexTrigger" -> {
                            String body = c.body == null ? "" : new String(c.body, StandardCharsets.UTF_8);
                            r.put("Name", c.fullName);
                            r.put("Body", body);
                            r.put("ApiVersion", Double.valueOf(tag(xml, "apiVersion", "58.0")));
                            r.put("Status", tag(xml, "status", "Active"));
                            // IsValid is fixed at true, while Salesforce reports false once a
                            // dependency changes until the code is compiled again.
                            r.put("IsValid", true);
                            r.put("LengthWithoutComments", body.replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "").length());
                            Matcher m = Pattern.compile("(?is)trigger\\s+\\w+\\s+on\\s+(\\w+)\\s*\\(([^)]*)\\)").matcher(body);
                            if (o.virtual.equals("ApexTrigger") && m.find()) {
                                r.put("TableEnumOrId", table(org, m.group(1)));
                                r.put("UsageIsBulk", true);
                                String ev = m.group(2).toLowerCase().replaceAll("\\s+", " ");
                                for (String when : List.of("before", "after")) {
                                    for (String op : List.of("insert", "update", "delete", "undelete")) {
                                        r.put("Usage" + cap(when) + cap(op), ev.contains(when + " " + op));
                                    }
                                }
                            }
                        }
                        case "ExternalString" -> {
                            r.put("Name", c.fullName);
                            r.put("Value", tag(xml, "value", null));
                            r.put("MasterLabel", tag(xml, "shortDescription", c.fullName));
                            r.put("Category", tag(xml, "categories", null));
                            r.put("Language", tag(xml, "language", "en_US"));
                            r.put("IsProtected", Boolean.valueOf(tag(xml, "protected", "false")));
                            r.put("ManageableState", "unmanaged");
                        }
                        case "ApexPage" -> {
                            r.put("Name", c.fullName);
                            r.put("MasterLabel", tag(xml, "label", c.fullName));
                            r.put("Description", tag(xml, "description", null));
                            r.put("ApiVersion", Double.valueOf(tag(xml, "apiVersion", "58.0")));
                        }
                        case "Layout" -> {
                            r.put("Name", c.fullName.substring(c.fullName.indexOf('-') + 1));
                            r.put("TableEnumOrId", table(org, c.fullName.substring(0, c.fullName.indexOf('-'))));
                            // LayoutType is fixed at Standard here, while Salesforce also reports
                            // other layout types.
                            r.put("LayoutType", "Standard");
                            r.put("EntityDefinitionId", r.get("TableEnumOrId"));
                            r.put("ManageableState", "unmanaged");
                            r.put("ShowSubmitAndAttachButton", false);
                        }
                        case "ListView" -> {
                            r.put("Name", tag(xml, "label", last));
                            r.put("DeveloperName", last);
                            r.put("SobjectType", c.fullName.substring(0, c.fullName.indexOf('.')));
                            // IsSoqlCompatible is fixed at true, while Salesforce reports false
                            // for list views that SOQL cannot express.
                            r.put("IsSoqlCompatible", true);
                        }
                        case "GlobalValueSet" -> {
                            r.put("DeveloperName", c.fullName);
                            r.put("MasterLabel", tag(xml, "masterLabel", c.fullName));
                            r.put("Description", tag(xml, "description", null));
                        }
                        case "ValidationRule" -> {
                            r.put("ValidationName", last);
                            r.put("ManageableState", "unmanaged");
                            r.put("Active", Boolean.valueOf(tag(xml, "active", "true")));
                            r.put("ErrorMessage", tag(xml, "errorMessage", null));
                            r.put("ErrorDisplayField", tag(xml, "errorDisplayField", null));
                            r.put("Description", tag(xml, "description", null));
                            r.put("EntityDefinitionId", table(org, c.fullName.substring(0, c.fullName.indexOf('.'))));
                        }
                        case "WebLink" -> {
                            r.put("Name", last);
                            r.put("MasterLabel", tag(xml, "masterLabel", last));
                            r.put("PageOrSobjectType", c.fullName.substring(0, c.fullName.indexOf('.')));
                            r.put("LinkType", tag(xml, "linkType", "url"));
                            r.put("OpenType", tag(xml, "openType", "newWindow"));
                            r.put("DisplayType", switch (tag(xml, "displayType", "link")) { // the object's codes
                                case "button" -> "B";
                                case "massActionButton" -> "M";
                                default -> "L";
                            });
                            r.put("Url", tag(xml, "url", null));
                            r.put("Description", tag(xml, "description", null));
                            r.put("EncodingKey", tag(xml, "encodingKey", "UTF-8"));
                            r.put("Position", tag(xml, "position", null));
                            r.put("IsProtected", Boolean.valueOf(tag(xml, "protected", "false")));
                            for (String[] f : new String[][] { { "Height", "height" }, { "Width", "width" } }) {
                                r.put(f[0], tag(xml, f[1], null) == null ? null : Integer.valueOf(tag(xml, f[1], null)));
                            }
                            for (String f : List.of("RequireRowSelection", "IsResizable", "ShowsLocation", "HasMenubar", "HasScrollbars", "ShowsStatus", "HasToolbar")) {
                                r.put(f, Boolean.valueOf(tag(xml, Character.toLowerCase(f.charAt(0)) + f.substring(1), "false")));
                            }
                        }
                        case "Report" -> {
                            String folder = c.fullName.substring(0, c.fullName.indexOf('/'));
                            Comp fc = org.comps("ReportFolder").get(folder);
                            r.put("Name", tag(xml, "name", last));
                            r.put("DeveloperName", last);
                            r.put("FolderName", fc == null ? folder : tag(fc.xml, "name", folder));
                            r.put("Format", tag(xml, "format", "Tabular"));
                            // as on Salesforce, a report's owner is its folder
                            r.put("OwnerId", fc == null ? null : fc.id);
                            r.put("Description", tag(xml, "description", null));
                        }
                        case "Folder" -> {
                            r.put("Name", tag(xml, "name", c.fullName));
                            r.put("DeveloperName", c.fullName);
                            r.put("Type", "Report");
                            r.put("AccessType", tag(xml, "accessType", "Public"));
                            r.put("IsReadonly", false);
                            r.put("ParentId", null);
                        }
                        default -> r.put("Name", c.fullName);
                    }
                }
            }
        }
        return out;
    }

    /** What code (classes, triggers, pages) and layouts refer to: the classes, custom objects and custom fields they name. */
    private static void dependencies(Org org, Obj o, List<Map<String, Object>> out) {
        Map<String, String[]> known = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // name -> {id, type, name}
        org.comps("ApexClass").values().forEach(c -> known.put(c.fullName, new String[] { c.id, "ApexClass", c.fullName }));
        for (Obj e : org.objects.values()) {
            if (e.custom) {
                known.put(e.name, new String[] { Org.to18(e.durableId), "CustomObject", e.name.replaceAll("__c$", "") });
            }
            e.fields.values().stream().filter(f -> f.custom).forEach(f -> known.put(e.name + "." + f.name,
                    new String[] { Org.to18(f.durableId), "CustomField", f.name.replaceAll("__c$", "") }));
        }
        // Dependencies come from matching whole words against known names, not from compiled
        // references as on Salesforce. A name that appears only in a comment or a string still
        // counts, and a reference that never spells the name is missed.
        for (String type : List.of("ApexClass", "ApexTrigger", "ApexPage", "Layout")) {
            for (Comp c : org.comps(type).values()) {
                boolean layout = type.equals("Layout");
                String text = layout ? c.fullName.substring(0, c.fullName.indexOf('-')) + " " + String.join(" ", Pattern.compile("<field>([^<]*)</field>")
                        .matcher(Objects.requireNonNullElse(c.xml, "")).results().map(m -> m.group(1)).toList()) : c.body == null ? "" : new String(c.body, StandardCharsets.UTF_8);
                List<String> words = List.of(text.split("\\W+"));
                List<String> objs = words.stream().filter(w -> org.objects.containsKey(w.toLowerCase())).distinct().toList();
                Set<String> seen = new HashSet<>();
                for (String w : words) {
                    String[] t = known.get(w);
                    for (int i = 0; t == null && i < objs.size(); i++) { // a field of an object the text names
                        t = known.get(objs.get(i) + "." + w);
                    }
                    if (t != null && !t[0].equals(c.id) && seen.add(t[0])) {
                        Map<String, Object> r = row(out, o, Org.to18("0dA" + String.format("%012d", Math.abs((long) (c.id + t[0]).hashCode()))), null);
                        r.put("MetadataComponentId", c.id);
                        r.put("MetadataComponentName", layout ? c.fullName.substring(c.fullName.indexOf('-') + 1) : c.fullName);
                        r.put("MetadataComponentType", type);
                        r.put("MetadataComponentNamespace", null);
                        r.put("RefMetadataComponentId", t[0]);
                        r.put("RefMetadataComponentName", t[2]);
                        r.put("RefMetadataComponentType", t[1]);
                        r.put("RefMetadataComponentNamespace", null);
                    }
                }
            }
        }
    }

    /** Creates or changes a custom label from ExternalString values; returns its id. */
    static String saveLabel(Org org, String id, Map<String, Object> v, String user) {
        Map<String, Object> r = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        r.putAll(v);
        String name = (String) r.get("Name");
        if (name == null || r.get("Value") == null) {
            throw new Org.Err("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + (name == null ? "Name" : "Value") + "]").field(name == null ? "Name" : "Value");
        }
        if (id != null) {
            org.comps("CustomLabel").values().removeIf(c -> c.id.equals(id) && !c.fullName.equals(name));
        }
        Comp c = new Comp();
        c.type = "CustomLabel";
        c.fullName = name;
        c.xml = "<labels>" + el("fullName", name) + el("categories", r.get("Category")) + el("language", Objects.requireNonNullElse(r.get("Language"), "en_US"))
                + el("protected", Objects.requireNonNullElse(r.get("IsProtected"), false)) + el("shortDescription", Objects.requireNonNullElse(r.get("MasterLabel"), name))
                + el("value", r.get("Value")) + "</labels>";
        return org.putComp(c, user).id;
    }

    /**
     * Coverage as the org's test classes give it: a class method's lines count as covered when a test calls
     * Class.method(, a trigger's lines when a test creates a record of its object.
     */
    private static void coverage(Org org, Obj o, List<Map<String, Object>> out) {
        // Coverage here is inferred from the test text rather than from running the tests. A
        // method is counted as fully covered if any test names it, and as fully uncovered
        // otherwise.
        List<String> tests = org.comps("ApexClass").values().stream().map(Virtuals::body).filter(b -> b.toLowerCase().contains("@istest")).toList();
        for (String type : List.of("ApexClass", "ApexTrigger")) {
            boolean trigger = type.equals("ApexTrigger");
            for (Comp c : org.comps(type).values()) {
                String body = body(c);
                if (tests.contains(body)) {
                    continue;
                }
                String target = "new " + body.replaceAll("(?is).*?trigger\\s+\\w+\\s+on\\s+(\\w+).*", "$1") + "(";
                int depth = 0, lines = 0, covered = 0;
                boolean run = false;
                for (String line : body.split("\n")) {
                    String t = line.trim();
                    if (depth == (trigger ? 0 : 1) && t.endsWith("{")) {
                        String m = c.fullName + "." + t.replaceAll("(?s).*?(\\w+)\\s*\\(.*", "$1") + "(";
                        run = tests.stream().anyMatch(b -> b.contains(trigger ? target : m));
                    } else if (depth > (trigger ? 0 : 1) && !t.isEmpty() && !t.equals("}")) {
                        lines++;
                        covered += run ? 1 : 0;
                    }
                    depth += t.chars().filter(ch -> ch == '{').count() - t.chars().filter(ch -> ch == '}').count();
                }
                Map<String, Object> r = row(out, o, "715" + c.id.substring(3), null);
                r.put("ApexClassOrTriggerId", c.id);
                r.put("NumLinesCovered", covered);
                r.put("NumLinesUncovered", lines - covered);
                r.put("CoverageLastModifiedDate", c.modified);
            }
        }
    }

    private static String body(Comp c) {
        return c.body == null ? "" : new String(c.body, StandardCharsets.UTF_8);
    }

    private static String el(String n, Object v) {
        return v == null ? "" : "<" + n + ">" + Xml.esc(String.valueOf(v)) + "</" + n + ">";
    }

    private static Map<String, Object> row(List<Map<String, Object>> out, Obj o, String id, Comp c) {
        Map<String, Object> r = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        r.put("Id", id);
        r.put("__type", o.name);
        // NamespacePrefix is fixed at null here, while packaged components on Salesforce carry
        // their namespace.
        r.put("NamespacePrefix", null);
        if (c != null) {
            r.put("CreatedDate", c.created);
            r.put("CreatedById", c.createdBy);
            r.put("LastModifiedDate", c.modified);
            r.put("LastModifiedById", c.createdBy);
            r.put("SystemModstamp", c.modified);
        }
        out.add(r);
        return r;
    }

    /** An object's TableEnumOrId: the name for standard objects, the entity id for custom ones. */
    private static String table(Org org, String objName) {
        Obj o = org.objects.get(objName.toLowerCase());
        return o == null ? objName : o.durableId;
    }

    private static String cap(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The text of the first element of that name in an XML text, unescaped. */
    static String tag(String xml, String name, String dflt) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : dflt;
    }
}
