// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class computes
// the rows of the org's read-only setup objects from its schema and metadata components, so that SOQL on
// ApexClass, ApexTrigger, ExternalString (custom labels), Layout, ListView, WebLink, Report, Folder, ValidationRule,
// RecordType, EntityDefinition and FieldDefinition always reflects the current state. ExternalString rows can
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
                            r.put("IsValid", true);
                            r.put("LengthWithoutComments", body.replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "").length());
                            Matcher m = Pattern.compile("(?is)trigger\\s+\\w+\\s+on\\s+(\\w+)\\s*\\(([^)]*)\\)").matcher(body);
                            if (o.virtual.equals("ApexTrigger") && m.find()) {
                                r.put("TableEnumOrId", table(org, m.group(1)));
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
                        }
                        case "Layout" -> {
                            r.put("Name", c.fullName.substring(c.fullName.indexOf('-') + 1));
                            r.put("TableEnumOrId", table(org, c.fullName.substring(0, c.fullName.indexOf('-'))));
                            r.put("LayoutType", "Standard");
                        }
                        case "ListView" -> {
                            r.put("Name", tag(xml, "label", last));
                            r.put("DeveloperName", last);
                            r.put("SobjectType", c.fullName.substring(0, c.fullName.indexOf('.')));
                        }
                        case "ValidationRule" -> {
                            r.put("ValidationName", last);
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
                            r.put("DisplayType", tag(xml, "displayType", "link"));
                            r.put("Url", tag(xml, "url", null));
                            r.put("Description", tag(xml, "description", null));
                        }
                        case "Report" -> {
                            String folder = c.fullName.substring(0, c.fullName.indexOf('/'));
                            Comp fc = org.comps("ReportFolder").get(folder);
                            r.put("Name", tag(xml, "name", last));
                            r.put("DeveloperName", last);
                            r.put("FolderName", fc == null ? folder : tag(fc.xml, "name", folder));
                            r.put("Format", tag(xml, "format", "Tabular"));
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

    private static String el(String n, Object v) {
        return v == null ? "" : "<" + n + ">" + Xml.esc(String.valueOf(v)) + "</" + n + ">";
    }

    private static Map<String, Object> row(List<Map<String, Object>> out, Obj o, String id, Comp c) {
        Map<String, Object> r = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        r.put("Id", id);
        r.put("__type", o.name);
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
