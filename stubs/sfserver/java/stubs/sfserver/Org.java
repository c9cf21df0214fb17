// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class is the
// org itself: its schema (objects, fields, picklists, record types, relationships), its records (with the
// recycle bin) and its metadata components, seeded from org.json. Every API front (partner/tooling/apex
// SOAP, REST, Bulk, metadata) reads and changes this one state, under the org's lock.
package stubs.sfserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Org {

    /** An API error: a status/exception code and message; fault names the SOAP fault type. */
    static final class Err extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        String fault = "UnexpectedErrorFault";
        int row, col;
        final List<String> fields = new ArrayList<>();

        Err(String code, String message) {
            super(message);
            this.code = code;
        }

        Err fault(String f, int row, int col) {
            this.fault = f;
            this.row = row;
            this.col = col;
            return this;
        }

        Err field(String f) {
            fields.add(f);
            return this;
        }
    }

    static final class Field {
        String name, label, type, relationshipName, childName, defaultValue, autoFormat;
        int length, precision, scale;
        boolean nillable = true, createable = true, updateable = true, nameField, externalId, unique, custom,
                autoNumber, calculated, cascadeDelete, restricted;
        List<String> referenceTo = new ArrayList<>(), picklist = new ArrayList<>(), compound;
        String durableId;
    }

    static final class RecordType {
        String id, developerName, name, description;
        boolean active = true, isDefault;
        Map<String, List<String>> picklists = new LinkedHashMap<>();
    }

    static final class Obj {
        String name, label, plural, prefix, virtual, durableId, sharingModel = "ReadWrite";
        boolean custom, tooling, data = true, searchable, readOnly, deletable;
        final Map<String, Field> fields = new LinkedHashMap<>();
        final List<RecordType> recordTypes = new ArrayList<>();

        Field field(String n) {
            return n == null ? null : fields.get(n.toLowerCase());
        }

        Field nameField() {
            return fields.values().stream().filter(f -> f.nameField).findFirst().orElse(field("Id"));
        }

        boolean createable() {
            return !readOnly && (virtual == null || virtual.equals("ExternalString"));
        }
    }

    /** A metadata component; xml is its file (or, for a child type, its element in the parent file). */
    static final class Comp {
        String type, fullName, id, createdBy;
        Instant created, modified;
        String xml;
        byte[] body;
    }

    static final class Result {
        String id;
        boolean created;
        final List<Err> errors = new ArrayList<>();

        boolean ok() {
            return errors.isEmpty();
        }
    }

    static final DateTimeFormatter REST_DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter SOAP_DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final String MASTER_RT = "012000000000000AAA";
    private static final String B62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    final Map<String, Obj> objects = new LinkedHashMap<>();
    /** object name (lower case) → records by 18-char id; deleted ones keep IsDeleted=true. */
    final Map<String, LinkedHashMap<String, Map<String, Object>>> data = new HashMap<>();
    /** type (lower case) → fullName → component. */
    final Map<String, TreeMap<String, Comp>> comps = new LinkedHashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> apexLogBodies = new HashMap<>();
    /** Email log files the org's setup lists (description, requestedBy, requestedAt, csv), each with its file Id. */
    final List<Map<String, Object>> emailLogs = new ArrayList<>();
    /** Async SOQL jobs by job id, as the async-queries resource shows them. */
    final Map<String, Map<String, Object>> asyncQueries = new LinkedHashMap<>();
    final Map<String, Integer> apiCalls = new HashMap<>();
    final Deque<String> recent = new ArrayDeque<>();
    String orgId, orgName, instanceHost;
    Instant schemaStamp = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    final Instant born = Instant.now().minus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
    private long counter = 1000;
    private final Map<String, String> seedRefs = new HashMap<>();

    // ---------------------------------------------------------------- ids

    synchronized String newId(String prefix) {
        // Ids come from one counter shared by every object, written in base 36 after the fixed
        // characters "8d" and zero-padded to ten digits. The first id is prefix + "8d" +
        // "00000000RS", since 1000 is "RS" in base 36. These ids therefore hold only digits and
        // upper-case letters in their first 15 characters, unlike a real org's ids, which draw on
        // the full base-62 alphabet. The 18-char form still gets a real case-checksum suffix from
        // to18.
        String n = Long.toString(counter++, 36).toUpperCase();
        return to18(prefix + "8d" + "0".repeat(Math.max(0, 10 - n.length())) + n);
    }

    static String to18(String id) {
        if (id == null || id.length() != 15) {
            return id;
        }
        StringBuilder sb = new StringBuilder(id);
        for (int chunk = 0; chunk < 3; chunk++) {
            int bits = 0;
            for (int i = 0; i < 5; i++) {
                char c = id.charAt(chunk * 5 + i);
                if (c >= 'A' && c <= 'Z') {
                    bits |= 1 << i;
                }
            }
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".charAt(bits));
        }
        return sb.toString();
    }

    static boolean isId(String s) {
        return s != null && (s.length() == 15 || s.length() == 18) && s.chars().allMatch(c -> B62.indexOf(c) >= 0);
    }

    // ---------------------------------------------------------------- seed

    @SuppressWarnings("unchecked")
    static Org load(File seed) throws Exception {
        Map<String, Object> root = new ObjectMapper().readValue(seed, LinkedHashMap.class);
        Org org = new Org();
        Map<String, Object> o = (Map<String, Object>) root.get("org");
        org.instanceHost = System.getProperty("sfserver.instanceHost", (String) o.get("instanceHost"));
        org.orgName = (String) o.get("name");
        org.orgId = to18((String) o.get("id"));
        ((Map<String, String>) root.get("passwords")).forEach((u, pw) -> org.passwords.put(u.toLowerCase(), pw));
        for (Map<String, Object> log : (List<Map<String, Object>>) root.getOrDefault("emailLogs", List.of())) {
            org.emailLogs.add(new LinkedHashMap<>(log));
            org.emailLogs.get(org.emailLogs.size() - 1).put("Id", org.newId("00P"));
        }
        ((Map<String, Object>) root.get("objects")).forEach((n, spec) -> org.defineObject(n, (Map<String, Object>) spec));
        Map<String, Object> records = (Map<String, Object>) root.get("records");
        // ids first, so records can point at each other with "@key" in any order
        records.forEach((type, list) -> ((List<Map<String, Object>>) list).forEach(r -> {
            String key = (String) r.get("Id");
            org.seedRefs.put(key, type.equals("Organization") ? org.orgId : org.newId(org.obj(type).prefix));
        }));
        String admin = org.seedRefs.get("@admin");
        records.forEach((type, list) -> ((List<Map<String, Object>>) list).forEach(r -> {
            Map<String, Object> vals = new LinkedHashMap<>();
            r.forEach((k, v) -> vals.put(k, !(v instanceof String) || !((String) v).startsWith("@") ? v
                    : ((String) v).startsWith("@today") ? LocalDate.now(ZoneOffset.UTC).plusDays(Long.parseLong(("+0" + ((String) v).substring(6)).replace("+0+", "+").replace("+0-", "-"))).toString()
                    : org.seedRefs.get(v)));
            org.insertRow(org.obj(type), vals, admin, org.born);
        }));
        for (Map<String, Object> m : (List<Map<String, Object>>) root.get("metadata")) {
            Comp c = new Comp();
            c.type = (String) m.get("type");
            c.fullName = (String) m.get("fullName");
            c.xml = (String) m.get("xml");
            c.body = m.get("body") == null ? null : ((String) m.get("body")).getBytes(StandardCharsets.UTF_8);
            org.putComp(c, admin);
        }
        return org;
    }

    @SuppressWarnings("unchecked")
    Obj defineObject(String name, Map<String, Object> spec) {
        Obj ob = new Obj();
        ob.name = name;
        ob.custom = name.endsWith("__c");
        ob.prefix = (String) spec.get("prefix");
        ob.label = (String) spec.getOrDefault("label", label(name));
        ob.plural = (String) spec.getOrDefault("plural", ob.label + "s");
        ob.virtual = (String) spec.get("virtual");
        ob.tooling = Boolean.TRUE.equals(spec.get("tooling"));
        ob.data = !Boolean.FALSE.equals(spec.get("data"));
        ob.searchable = Boolean.TRUE.equals(spec.get("searchable"));
        ob.readOnly = Boolean.TRUE.equals(spec.get("readOnly"));
        ob.deletable = Boolean.TRUE.equals(spec.get("deletable"));
        ob.durableId = ob.custom ? newId("01I").substring(0, 15) : name;
        objects.put(name.toLowerCase(), ob);
        data.put(name.toLowerCase(), new LinkedHashMap<>());
        addField(ob, "Id", "id|ro|18");
        if (Boolean.TRUE.equals(spec.get("owner"))) {
            addField(ob, "OwnerId", "reference|ref=User|rel=Owner");
        }
        ((Map<String, String>) spec.getOrDefault("fields", Map.of())).forEach((f, s) -> addField(ob, f, s));
        for (Map<String, Object> r : (List<Map<String, Object>>) spec.getOrDefault("recordTypes", List.of())) {
            RecordType rt = new RecordType();
            rt.id = newId("012");
            seedRefs.put((String) r.get("key"), rt.id);
            rt.developerName = (String) r.get("DeveloperName");
            rt.name = (String) r.get("Name");
            rt.description = (String) r.get("Description");
            rt.isDefault = Boolean.TRUE.equals(r.get("default"));
            rt.picklists.putAll((Map<String, List<String>>) r.getOrDefault("picklists", Map.of()));
            ob.recordTypes.add(rt);
        }
        if (!ob.recordTypes.isEmpty()) {
            addField(ob, "RecordTypeId", "reference|ref=RecordType|rel=RecordType");
        }
        if (ob.virtual == null || spec.containsKey("audit")) {
            if (ob.virtual == null) {
                addField(ob, "IsDeleted", "boolean|ro");
            }
            addField(ob, "CreatedDate", "datetime|ro");
            addField(ob, "CreatedById", "reference|ref=User|rel=CreatedBy|ro");
            addField(ob, "LastModifiedDate", "datetime|ro");
            addField(ob, "LastModifiedById", "reference|ref=User|rel=LastModifiedBy|ro");
            addField(ob, "SystemModstamp", "datetime|ro");
        }
        return ob;
    }

    /** A field from its compact spec: "type|token|...", tokens as documented in org.json's "_fieldSpec". */
    Field addField(Obj ob, String name, String spec) {
        Field f = new Field();
        f.name = name;
        f.custom = name.endsWith("__c");
        String[] t = spec.split("\\|");
        f.type = t[0];
        for (int i = 1; i < t.length; i++) {
            String tok = t[i], v = tok.contains("=") ? tok.substring(tok.indexOf('=') + 1) : null;
            String k = v == null ? tok : tok.substring(0, tok.indexOf('='));
            switch (k) {
                case "req" -> f.nillable = false;
                case "name" -> f.nameField = true;
                case "ext" -> f.externalId = true;
                case "unique" -> f.unique = true;
                case "ro" -> f.createable = f.updateable = false;
                case "noupd" -> f.updateable = false;
                case "cascade" -> f.cascadeDelete = true;
                case "restricted" -> f.restricted = true;
                case "auto" -> {
                    f.autoNumber = true;
                    f.createable = f.updateable = false;
                    f.nillable = false;
                    f.autoFormat = v;
                }
                case "ref" -> f.referenceTo = new ArrayList<>(List.of(v.split(",")));
                case "rel" -> f.relationshipName = v;
                case "child" -> f.childName = v;
                case "pick" -> f.picklist = new ArrayList<>(List.of(v.split(";")));
                case "label" -> f.label = v;
                case "default" -> f.defaultValue = v;
                case "compound" -> {
                    f.compound = List.of(v.split(","));
                    f.calculated = true;
                    f.createable = f.updateable = false;
                }
                default -> {
                    String[] ps = tok.split(",");
                    if (ps.length == 2) {
                        f.precision = Integer.parseInt(ps[0]);
                        f.scale = Integer.parseInt(ps[1]);
                    } else {
                        f.length = Integer.parseInt(tok);
                    }
                }
            }
        }
        if (f.label == null) {
            f.label = f.type.equals("reference") && name.endsWith("Id") ? label(name.substring(0, name.length() - 2)) + " ID" : label(name);
        }
        if (f.length == 0 && List.of("string", "picklist", "multipicklist", "email", "phone", "url", "textarea", "combobox").contains(f.type)) {
            f.length = f.type.equals("textarea") ? 32768 : f.type.equals("multipicklist") ? 4099 : f.type.equals("string") ? 255 : 80;
        }
        if (f.type.equals("reference") || f.type.equals("id")) {
            f.length = 18;
        }
        if (f.type.equals("boolean")) {
            f.nillable = false;
            if (f.defaultValue == null) {
                f.defaultValue = "false";
            }
        }
        if (List.of("double", "currency", "percent").contains(f.type) && f.precision == 0) {
            f.precision = 18;
            f.scale = 2;
        }
        f.durableId = f.custom ? newId("00N").substring(0, 15) : ob.name + "." + name;
        ob.fields.put(name.toLowerCase(), f);
        touch();
        return f;
    }

    static String label(String apiName) {
        String n = apiName.replaceAll("__c$|__r$", "").replace('_', ' ');
        return n.replaceAll("([a-z])([A-Z])", "$1 $2").trim();
    }

    // ---------------------------------------------------------------- lookups

    Obj obj(String name) {
        Obj o = name == null ? null : objects.get(name.toLowerCase());
        if (o == null) {
            throw noType(name);
        }
        return o;
    }

    /** The object for an API: tooling calls see tooling objects, data calls see data objects. */
    Obj obj(String name, boolean tooling) {
        Obj o = obj(name);
        if (tooling ? !o.tooling : !o.data) {
            throw noType(name);
        }
        return o;
    }

    private static Err noType(String name) {
        return new Err("INVALID_TYPE", "sObject type '" + name + "' is not supported. If you are attempting to use a custom object, be sure to append the '__c' after the entity name. Please reference your WSDL or the describe call for the appropriate names.")
                .fault("InvalidSObjectFault", 1, 1);
    }

    Obj objByPrefix(String id) {
        if (id == null || id.length() < 3) {
            return null;
        }
        for (Obj o : objects.values()) {
            if (id.startsWith(o.prefix)) {
                return o;
            }
        }
        return null;
    }

    /** Rows of an object (virtual objects are computed from the schema and the metadata). */
    List<Map<String, Object>> rows(Obj o, boolean withDeleted) {
        if (o.virtual != null) {
            return Virtuals.rows(this, o);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : data.get(o.name.toLowerCase()).values()) {
            if (withDeleted || !Boolean.TRUE.equals(r.get("IsDeleted"))) {
                list.add(r);
            }
        }
        return list;
    }

    /** Any record, live or deleted, or a virtual row, by id. */
    Map<String, Object> find(String id) {
        id = to18(id);
        // names of standard objects and the 15-char "01I" ids of custom ones point at EntityDefinition rows
        Obj o = isId(id) && objByPrefix(id) != null ? objByPrefix(id) : objects.get("entitydefinition");
        if (o == null) {
            return null;
        }
        if (o.virtual != null) {
            for (Map<String, Object> r : rows(o, true)) {
                if (id.equals(to18((String) r.get("Id")))) {
                    return r;
                }
            }
            return null;
        }
        return data.get(o.name.toLowerCase()).get(id);
    }

    String typeOf(Map<String, Object> rec) {
        return (String) rec.get("__type");
    }

    /** Keeps an API login attempt of a known username in LoginHistory, as the org does. */
    void recordLogin(String username, boolean ok, String apiVersion, String sourceIp, String loginUrl) {
        rows(obj("User"), false).stream().filter(u -> String.valueOf(u.get("Username")).equalsIgnoreCase(username)).findFirst().ifPresent(u -> {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("UserId", u.get("Id"));
            v.put("LoginTime", Instant.now().toString());
            // LoginType, ApiType, Application and TlsProtocol are fixed here, whatever client or
            // protocol made the call, and Status is only ever "Success" or "Invalid Password". A
            // real org records what the login actually used and has many more failure statuses.
            v.put("LoginType", "Other Apex API");
            v.put("ApiType", "SOAP Partner");
            v.put("ApiVersion", apiVersion);
            v.put("Application", "N/A");
            v.put("Status", ok ? "Success" : "Invalid Password");
            v.put("SourceIp", sourceIp);
            v.put("LoginUrl", loginUrl);
            v.put("TlsProtocol", "TLS 1.3");
            insertRow(obj("LoginHistory"), v, (String) u.get("Id"), Instant.now());
        });
    }

    List<Field[]> childRelationships(Obj parent) {
        List<Field[]> list = new ArrayList<>();
        for (Obj o : objects.values()) {
            for (Field f : o.fields.values()) {
                if (f.type.equals("reference") && f.referenceTo.stream().anyMatch(r -> r.equalsIgnoreCase(parent.name))) {
                    Field owner = new Field();
                    owner.name = o.name;
                    list.add(new Field[] { owner, f });
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- values

    /** Converts an incoming value (text from SOAP/CSV, JSON value from REST) to the field's stored type. */
    Object coerce(Obj o, Field f, Object v) {
        if (v == null || (v instanceof String && ((String) v).isEmpty() && !f.type.equals("string"))) {
            return null;
        }
        String s = String.valueOf(v).trim();
        try {
            switch (f.type) {
                case "boolean":
                    if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false") && !s.equals("1") && !s.equals("0")) {
                        throw new IllegalArgumentException();
                    }
                    return s.equalsIgnoreCase("true") || s.equals("1");
                case "int":
                    return (int) Double.parseDouble(s);
                case "double":
                case "currency":
                case "percent":
                    return Double.parseDouble(s);
                case "date":
                    return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
                case "datetime":
                    return parseInstant(s);
                case "reference":
                case "id":
                    if (!isId(s)) {
                        throw new Err("MALFORMED_ID", f.label + ": id value of incorrect type: " + s).field(f.name);
                    }
                    return to18(s);
                default:
                    return v instanceof String ? (String) v : s;
            }
        } catch (Err e) {
            throw e;
        } catch (RuntimeException e) {
            throw new Err("INVALID_TYPE_ON_FIELD_IN_RECORD", f.label + ": value not of required type: " + s).field(f.name);
        }
    }

    static Instant parseInstant(String s) {
        if (s.length() == 10) {
            return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC);
        }
        s = s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        return OffsetDateTime.parse(s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$") ? s : s + "Z").toInstant().truncatedTo(ChronoUnit.MILLIS);
    }

    /** A stored value as SOAP/CSV text. */
    static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Instant) {
            return SOAP_DT.format((Instant) v);
        }
        if (v instanceof Double) {
            double d = (Double) v;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (long) d + ".0" : String.valueOf(d);
        }
        return String.valueOf(v);
    }

    /** A stored value as REST JSON. */
    static Object json(Object v) {
        if (v instanceof Instant) {
            return REST_DT.format((Instant) v);
        }
        if (v instanceof LocalDate) {
            return v.toString();
        }
        return v;
    }

    // ---------------------------------------------------------------- DML

    synchronized Result insert(String type, Map<String, Object> vals, String userId, boolean tooling) {
        Result res = new Result();
        try {
            Obj o = obj(type, tooling);
            if (!o.createable()) {
                throw new Err("INVALID_TYPE_FOR_OPERATION", "entity type " + o.name + " does not support insert");
            }
            res.id = o.virtual != null ? Virtuals.saveLabel(this, null, coerceAll(o, vals, true), userId)
                    : (String) insertRow(o, coerceAll(o, vals, true), userId, Instant.now()).get("Id");
            res.created = true;
        } catch (Err e) {
            res.errors.add(e);
        }
        return res;
    }

    /** Inserts a record the org makes itself (logs, audit rows): no createable checks. */
    synchronized Result insertSystem(String type, Map<String, Object> vals, String userId) {
        Result r = new Result();
        r.id = (String) insertRow(obj(type), vals, userId, Instant.now()).get("Id");
        r.created = true;
        return r;
    }

    private Map<String, Object> coerceAll(Obj o, Map<String, Object> vals, boolean create) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> bad = new ArrayList<>();
        vals.forEach((k, v) -> {
            if (k.equalsIgnoreCase("Id") || k.equalsIgnoreCase("attributes")) {
                return;
            }
            Field f = o.field(k);
            if (f == null) {
                throw new Err("INVALID_FIELD", "No such column '" + k + "' on sobject of type " + o.name).fault("InvalidFieldFault", 0, 0);
            }
            if (create ? !f.createable : !f.updateable) {
                bad.add(f.name);
            }
            out.put(f.name, coerce(o, f, v));
        });
        if (!bad.isEmpty()) {
            Err e = new Err("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + String.join(", ", bad)
                    + ". Please check the security settings of this field and verify that it is read/write for your profile or permission set.");
            bad.forEach(e::field);
            throw e;
        }
        return out;
    }

    private Map<String, Object> insertRow(Obj o, Map<String, Object> vals, String userId, Instant now) {
        Map<String, Object> rec = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String id = vals.get("Id") instanceof String && isId((String) vals.get("Id")) ? (String) vals.get("Id") : newId(o.prefix);
        for (Field f : o.fields.values()) {
            if (f.defaultValue != null) {
                rec.put(f.name, coerce(o, f, f.defaultValue));
            } else if (f.autoNumber) {
                // "{00001000}": zero-padded to that width, counting from that number (from 1 for all zeros)
                Matcher m = Pattern.compile("\\{(\\d+)}").matcher(f.autoFormat == null ? "{00000000}" : f.autoFormat);
                // The number is the format's start plus the count of rows the object holds,
                // deleted ones included, not a counter of its own as in a real org. For "A-{0000}"
                // with three rows held, start is max(1, 0) = 1 and n is 4, so the field gets
                // "A-0004".
                long start = m.find() ? Math.max(1, Long.parseLong(m.group(1))) : 1, n = start + data.get(o.name.toLowerCase()).size();
                rec.put(f.name, m.find(0) ? m.replaceFirst(String.format("%0" + m.group(1).length() + "d", n)) : String.valueOf(n));
            }
        }
        vals.forEach((k, v) -> {
            Field f = o.field(k);
            if (f != null && !k.equalsIgnoreCase("Id")) {
                rec.put(f.name, f.type.equals("reference") && v instanceof String ? to18((String) v) : coerce(o, f, v));
            }
        });
        if (o.field("OwnerId") != null && rec.get("OwnerId") == null) {
            rec.put("OwnerId", userId);
        }
        if (o.field("RecordTypeId") != null && rec.get("RecordTypeId") == null) {
            o.recordTypes.stream().filter(rt -> rt.isDefault).findFirst().ifPresent(rt -> rec.put("RecordTypeId", rt.id));
        }
        rec.put("Id", id);
        rec.put("__type", o.name);
        rec.put("IsDeleted", false);
        rec.putIfAbsent("CreatedDate", now);
        rec.putIfAbsent("CreatedById", userId);
        rec.put("LastModifiedDate", rec.get("CreatedDate"));
        rec.put("LastModifiedById", rec.get("CreatedById"));
        rec.put("SystemModstamp", rec.get("CreatedDate"));
        validate(o, rec, null);
        data.get(o.name.toLowerCase()).put(id, rec);
        return rec;
    }

    synchronized Result update(String type, String id, Map<String, Object> vals, List<String> toNull, String userId, boolean tooling) {
        Result res = new Result();
        res.id = to18(id);
        try {
            Map<String, Object> rec = live(res.id, type);
            Obj o = obj(typeOf(rec), tooling);
            if (!o.createable()) {
                throw new Err("INVALID_TYPE_FOR_OPERATION", "entity type " + o.name + " does not support update");
            }
            Map<String, Object> changes = coerceAll(o, vals, false);
            for (String n : toNull == null ? List.<String>of() : toNull) {
                Field f = o.field(n);
                if (f == null) {
                    throw new Err("INVALID_FIELD", "No such column '" + n + "' on sobject of type " + o.name).fault("InvalidFieldFault", 0, 0);
                }
                changes.put(f.name, null);
            }
            Map<String, Object> next = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            next.putAll(rec);
            next.putAll(changes);
            if (o.virtual != null) {
                Virtuals.saveLabel(this, res.id, next, userId);
                return res;
            }
            validate(o, next, res.id);
            Instant now = Instant.now();
            trackHistory(o, rec, changes, userId, now);
            rec.putAll(changes);
            rec.put("LastModifiedDate", now);
            rec.put("LastModifiedById", userId);
            rec.put("SystemModstamp", now);
        } catch (Err e) {
            res.errors.add(e);
        }
        return res;
    }

    /** Field history: each changed field becomes a row of the object's history object (AccountHistory, OpportunityFieldHistory, Foo__History) when the org has one. */
    private void trackHistory(Obj o, Map<String, Object> rec, Map<String, Object> changes, String userId, Instant now) {
        // Every changed field goes into the history object whenever the org defines one for this
        // object, while a real org writes rows only for fields that have history tracking turned
        // on.
        Obj h = objects.get((o.custom ? o.name.replace("__c", "__History") : o.name + (o.name.equals("Opportunity") ? "FieldHistory" : "History")).toLowerCase());
        Field parent = h == null ? null : h.fields.values().stream().filter(f -> f.referenceTo.contains(o.name)).findFirst().orElse(null);
        if (parent == null) {
            return;
        }
        changes.forEach((k, v) -> {
            if (!Soql.eq(rec.get(k), v)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put(parent.name, rec.get("Id"));
                row.put("Field", k);
                row.put("OldValue", rec.get(k) == null ? null : cut255(json(rec.get(k))));
                row.put("NewValue", v == null ? null : cut255(json(v)));
                insertRow(h, row, userId, now);
            }
        });
    }

    private static String cut255(Object v) {
        String s = String.valueOf(v);
        return s.length() > 255 ? s.substring(0, 255) : s;
    }

    /** Upsert on an external id field (or Id): updates the one match, inserts when none, fails on several. */
    synchronized Result upsert(String type, String extField, Map<String, Object> vals, String userId) {
        try {
            Obj o = obj(type);
            Field ef = o.field(extField);
            if (ef == null || !(ef.externalId || ef.name.equals("Id"))) {
                throw new Err("INVALID_FIELD", "Field name provided, " + extField + " is not an External ID or indexed field for " + o.name).fault("InvalidFieldFault", 0, 0);
            }
            Object key = vals.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(ef.name)).map(Map.Entry::getValue).findFirst().orElse(null);
            if (key == null || String.valueOf(key).isEmpty()) {
                Result r = new Result();
                r.errors.add(new Err("MISSING_ARGUMENT", ef.name + " not specified"));
                return r;
            }
            Object k = coerce(o, ef, key);
            List<Map<String, Object>> matches = rows(o, false).stream().filter(r -> Soql.eq(r.get(ef.name), k)).toList();
            if (matches.size() > 1) {
                Result r = new Result();
                r.errors.add(new Err("DUPLICATE_EXTERNAL_ID", ef.name + ": more than one record found for external id field: "
                        + matches.stream().map(m -> (String) m.get("Id")).toList()));
                return r;
            }
            if (matches.isEmpty()) {
                return insert(o.name, vals, userId, false);
            }
            Map<String, Object> upd = new LinkedHashMap<>(vals);
            upd.keySet().removeIf(n -> n.equalsIgnoreCase(ef.name));
            return update(o.name, (String) matches.get(0).get("Id"), upd, null, userId, false);
        } catch (Err e) {
            Result r = new Result();
            r.errors.add(e);
            return r;
        }
    }

    synchronized Result delete(String id, boolean tooling) {
        Result res = new Result();
        res.id = to18(id);
        try {
            Map<String, Object> rec = live(res.id, null);
            Obj o = obj(typeOf(rec), tooling);
            if (!o.createable() && !o.deletable) {
                throw new Err("INVALID_TYPE_FOR_OPERATION", "entity type " + o.name + " does not support delete");
            }
            if (o.virtual != null) {
                comps("CustomLabel").values().removeIf(c -> c.id.equals(res.id));
                return res;
            }
            cascade(o, res.id, Instant.now());
        } catch (Err e) {
            res.errors.add(e);
        }
        return res;
    }

    private void cascade(Obj o, String id, Instant when) {
        Map<String, Object> rec = data.get(o.name.toLowerCase()).get(id);
        rec.put("IsDeleted", true);
        rec.put("__deletedAt", when);
        for (Field[] rel : childRelationships(o)) {
            Obj child = obj(rel[0].name);
            if (child.virtual != null) {
                continue;
            }
            for (Map<String, Object> c : rows(child, false)) {
                if (id.equals(c.get(rel[1].name))) {
                    if (rel[1].cascadeDelete) {
                        c.put("__deletedWith", id);
                        cascade(child, (String) c.get("Id"), when);
                    } else if (rel[1].updateable && rel[1].nillable) {
                        c.put(rel[1].name, null);
                    }
                }
            }
        }
    }

    synchronized Result undelete(String id) {
        Result res = new Result();
        res.id = to18(id);
        Map<String, Object> rec = find(res.id);
        if (rec == null || !Boolean.TRUE.equals(rec.get("IsDeleted")) || rec.containsKey("__purged")) {
            res.errors.add(new Err("UNDELETE_FAILED", "Entity is not in the recycle bin"));
            return res;
        }
        rec.put("IsDeleted", false);
        rec.remove("__deletedAt");
        for (LinkedHashMap<String, Map<String, Object>> recs : data.values()) {
            for (Map<String, Object> c : recs.values()) {
                if (res.id.equals(c.get("__deletedWith"))) {
                    c.remove("__deletedWith");
                    undelete((String) c.get("Id"));
                }
            }
        }
        return res;
    }

    synchronized Result purge(String id) {
        Result res = new Result();
        res.id = to18(id);
        Map<String, Object> rec = find(res.id);
        if (rec == null || !Boolean.TRUE.equals(rec.get("IsDeleted"))) {
            res.errors.add(new Err("INVALID_ID_FIELD", "Entity is not in the recycle bin"));
            return res;
        }
        data.get(typeOf(rec).toLowerCase()).remove(res.id);
        return res;
    }

    private Map<String, Object> live(String id, String type) {
        if (!isId(id)) {
            throw new Err("MALFORMED_ID", "Id in upsert is not valid: " + id).field("Id");
        }
        Map<String, Object> rec = find(id);
        if (rec == null || (type != null && !type.equalsIgnoreCase(typeOf(rec)))) {
            throw new Err(rec == null ? "INVALID_CROSS_REFERENCE_KEY" : "INVALID_ID_FIELD",
                    rec == null ? "invalid cross reference id" : "Provided external ID field does not exist or is not accessible: " + id);
        }
        if (Boolean.TRUE.equals(rec.get("IsDeleted"))) {
            throw new Err("ENTITY_IS_DELETED", "entity is deleted");
        }
        return rec;
    }

    /** Field level checks on a record about to be saved. */
    private void validate(Obj o, Map<String, Object> rec, String selfId) {
        List<String> missing = new ArrayList<>();
        String rtId = (String) rec.get("RecordTypeId");
        RecordType rt = o.recordTypes.stream().filter(r -> r.id.equals(rtId)).findFirst().orElse(null);
        if (rtId != null && rt == null && !rtId.equals(MASTER_RT)) {
            throw new Err("INVALID_CROSS_REFERENCE_KEY", "Record Type ID: this ID value isn't valid for the user: " + rtId).field("RecordTypeId");
        }
        for (Field f : o.fields.values()) {
            Object v = rec.get(f.name);
            if (!f.nillable && f.createable && v == null && f.defaultValue == null) {
                missing.add(f.name);
            }
            if (v == null) {
                continue;
            }
            if (v instanceof String && f.length > 0 && ((String) v).length() > f.length && !f.type.equals("reference")) {
                throw new Err("STRING_TOO_LONG", f.label + ": data value too large: " + v + " (max length=" + f.length + ")").field(f.name);
            }
            if (f.type.equals("email") && !((String) v).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Err("INVALID_EMAIL_ADDRESS", f.label + ": invalid email address: " + v).field(f.name);
            }
            if (f.type.equals("picklist") || f.type.equals("multipicklist")) {
                List<String> allowed = rt != null && rt.picklists.containsKey(f.name) ? rt.picklists.get(f.name) : f.picklist;
                for (String one : f.type.equals("multipicklist") ? List.of(((String) v).split(";")) : List.of((String) v)) {
                    if (f.restricted && allowed.stream().noneMatch(p -> p.equals(one))) {
                        throw new Err("INVALID_OR_NULL_FOR_RESTRICTED_PICKLIST", f.label + ": bad value for restricted picklist field: " + one).field(f.name);
                    }
                }
            }
            if (f.type.equals("reference") && !f.name.equals("RecordTypeId") && f.createable) {
                Map<String, Object> target = find((String) v);
                if (target == null || f.referenceTo.stream().noneMatch(t -> t.equalsIgnoreCase(typeOf(target)))) {
                    throw new Err("FIELD_INTEGRITY_EXCEPTION", f.label + ": id value of incorrect type: " + v).field(f.name);
                }
            }
            if ((f.unique || f.externalId) && f.type.matches("string|email|int|double")) {
                for (Map<String, Object> other : rows(o, false)) {
                    if (!other.get("Id").equals(selfId) && !other.get("Id").equals(rec.get("Id")) && Soql.eq(other.get(f.name), v)) {
                        throw new Err("DUPLICATE_VALUE", "duplicate value found: " + f.name + " duplicates value on record with id: " + other.get("Id")).field(f.name);
                    }
                }
            }
        }
        if (!missing.isEmpty()) {
            Err e = new Err("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing);
            missing.forEach(e::field);
            throw e;
        }
        for (Field f : o.fields.values()) {
            if (f.compound != null) {
                StringBuilder sb = new StringBuilder();
                f.compound.forEach(p -> {
                    if (rec.get(p) != null) {
                        sb.append(sb.length() > 0 ? " " : "").append(rec.get(p));
                    }
                });
                rec.put(f.name, sb.toString());
            }
        }
    }

    // ---------------------------------------------------------------- describe

    /** describeGlobal entry (REST key names; the SOAP writer picks the ones its WSDL type has). */
    Map<String, Object> describeSummary(Obj o, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean w = o.createable();
        m.put("activateable", false);
        m.put("createable", w);
        m.put("custom", o.custom);
        m.put("customSetting", false);
        m.put("deepCloneable", false);
        m.put("deletable", w || o.deletable);
        m.put("deprecatedAndHidden", false);
        m.put("feedEnabled", false);
        m.put("hasSubtypes", false);
        m.put("idEnabled", true);
        m.put("isInterface", false);
        m.put("isSubtype", false);
        m.put("keyPrefix", o.prefix);
        m.put("label", o.label);
        m.put("labelPlural", o.plural);
        m.put("layoutable", o.virtual == null);
        // Always false here, though a real org reports true for Account, Contact and Lead.
        m.put("mergeable", false);
        m.put("mruEnabled", o.virtual == null);
        m.put("name", o.name);
        m.put("queryable", true);
        m.put("replicateable", o.virtual == null);
        m.put("retrieveable", true);
        m.put("searchable", o.searchable);
        m.put("triggerable", o.virtual == null);
        m.put("undeletable", w);
        m.put("updateable", w);
        String u = base + "/sobjects/" + o.name;
        m.put("urls", new LinkedHashMap<>(Map.of("rowTemplate", u + "/{ID}", "describe", u + "/describe", "sobject", u)));
        return m;
    }

    Map<String, Object> describe(Obj o, String base) {
        Map<String, Object> m = describeSummary(o, base);
        List<Map<String, Object>> children = new ArrayList<>();
        for (Field[] rel : childRelationships(o)) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("cascadeDelete", rel[1].cascadeDelete);
            c.put("childSObject", rel[0].name);
            c.put("deprecatedAndHidden", false);
            c.put("field", rel[1].name);
            c.put("junctionIdListNames", List.of());
            c.put("junctionReferenceTo", List.of());
            c.put("relationshipName", rel[1].childName);
            c.put("restrictedDelete", false);
            children.add(c);
        }
        m.put("childRelationships", children);
        m.put("compactLayoutable", o.virtual == null);
        m.put("fields", o.fields.values().stream().map(f -> describeField(o, f)).toList());
        m.put("listviewable", o.virtual == null);
        m.put("lookupLayoutable", o.virtual == null);
        m.put("networkScopeFieldName", null);
        List<Map<String, Object>> rts = new ArrayList<>();
        List<RecordType> all = new ArrayList<>(o.recordTypes);
        RecordType master = new RecordType();
        master.id = MASTER_RT;
        master.developerName = "Master";
        master.name = "Master";
        master.isDefault = o.recordTypes.stream().noneMatch(r -> r.isDefault);
        all.add(master);
        for (RecordType rt : all) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("active", rt.active);
            r.put("available", true);
            r.put("defaultRecordTypeMapping", rt.isDefault);
            r.put("developerName", rt.developerName);
            r.put("master", rt == master);
            r.put("name", rt.name);
            r.put("recordTypeId", rt.id);
            r.put("urls", Map.of("layout", base + "/sobjects/" + o.name + "/describe/layouts/" + rt.id));
            rts.add(r);
        }
        m.put("recordTypeInfos", rts);
        m.put("searchLayoutable", o.searchable);
        m.put("supportedScopes", List.of());
        m.put("urlDetail", "https://" + instanceHost + "/{ID}");
        m.put("urlEdit", "https://" + instanceHost + "/{ID}/e");
        m.put("urlNew", "https://" + instanceHost + "/" + o.prefix + "/e");
        return m;
    }

    private Map<String, Object> describeField(Obj o, Field f) {
        Map<String, Object> m = new LinkedHashMap<>();
        String t = f.type;
        boolean text = t.matches("string|textarea|picklist|multipicklist|email|phone|url|combobox|id|reference");
        m.put("aggregatable", !t.matches("textarea|multipicklist|base64"));
        m.put("aiPredictionField", false);
        m.put("autoNumber", f.autoNumber);
        m.put("byteLength", text ? f.length * 3 : 0);
        m.put("calculated", f.calculated);
        m.put("calculatedFormula", null);
        m.put("cascadeDelete", f.cascadeDelete);
        // Always false here, while a real org reports true for case-sensitive unique text fields.
        m.put("caseSensitive", false);
        m.put("compoundFieldName", null);
        m.put("controllerName", null);
        m.put("createable", f.createable && o.createable());
        m.put("custom", f.custom);
        m.put("defaultValue", f.type.equals("boolean") ? Boolean.valueOf(f.defaultValue) : f.defaultValue);
        m.put("defaultValueFormula", null);
        m.put("defaultedOnCreate", f.defaultValue != null || f.autoNumber || f.name.matches("OwnerId|CreatedDate|CreatedById|LastModifiedDate|LastModifiedById|SystemModstamp|Id|IsDeleted"));
        m.put("dependentPicklist", false);
        m.put("deprecatedAndHidden", false);
        m.put("digits", t.equals("int") ? 9 : 0);
        m.put("externalId", f.externalId);
        m.put("filterable", !t.matches("textarea|base64"));
        m.put("groupable", t.matches("string|picklist|boolean|reference|id|date|email|phone|url|int"));
        m.put("htmlFormatted", false);
        m.put("idLookup", f.name.equals("Id") || f.externalId || (f.nameField && o.name.matches("User|Account|Contact")));
        m.put("inlineHelpText", null);
        m.put("label", f.label);
        m.put("length", text ? f.length : 0);
        m.put("name", f.name);
        m.put("nameField", f.nameField);
        m.put("namePointing", f.referenceTo.size() > 1);
        m.put("nillable", f.nillable);
        m.put("permissionable", f.nillable && f.createable);
        List<Map<String, Object>> pl = new ArrayList<>();
        // "pick=*": the org's record objects with object permissions (custom or owned ones), as ObjectPermissions.SobjectType
        for (String v : !f.picklist.equals(List.of("*")) ? f.picklist : objects.values().stream()
                .filter(x -> x.data && x.virtual == null && x.createable() && (x.custom || x.field("OwnerId") != null)).map(x -> x.name).sorted().toList()) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("active", true);
            p.put("defaultValue", false);
            p.put("label", v);
            p.put("validFor", null);
            p.put("value", v);
            pl.add(p);
        }
        m.put("picklistValues", pl);
        m.put("polymorphicForeignKey", f.referenceTo.size() > 1);
        m.put("precision", f.precision);
        m.put("queryByDistance", false);
        m.put("referenceTargetField", null);
        m.put("referenceTo", f.referenceTo);
        m.put("relationshipName", f.relationshipName);
        m.put("relationshipOrder", null);
        m.put("restrictedDelete", false);
        m.put("restrictedPicklist", f.restricted);
        m.put("scale", f.scale);
        m.put("searchPrefilterable", false);
        m.put("soapType", switch (t) {
            case "id", "reference" -> "tns:ID";
            case "boolean" -> "xsd:boolean";
            case "int" -> "xsd:int";
            case "double", "currency", "percent" -> "xsd:double";
            case "date" -> "xsd:date";
            case "datetime" -> "xsd:dateTime";
            case "base64" -> "xsd:base64Binary";
            default -> "xsd:string";
        });
        m.put("sortable", !t.matches("textarea|multipicklist|base64"));
        m.put("type", t);
        m.put("unique", f.unique);
        m.put("updateable", f.updateable && o.createable());
        m.put("writeRequiresMasterRead", false);
        return m;
    }

    // ---------------------------------------------------------------- metadata components

    TreeMap<String, Comp> comps(String type) {
        return comps.computeIfAbsent(type.toLowerCase(), k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    }

    synchronized Comp putComp(Comp c, String userId) {
        Comp old = comps(c.type).get(c.fullName);
        Instant now = Instant.now();
        c.id = old != null ? old.id : newId(Meta.idPrefix(c.type));
        c.created = old != null ? old.created : now;
        c.createdBy = old != null ? old.createdBy : userId;
        c.modified = now;
        comps(c.type).put(c.fullName, c);
        return c;
    }

    /** Marks the schema changed (describe answers stop being "not modified"). */
    void touch() {
        schemaStamp = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
    }

    Map<String, Object> user(String id) {
        return data.get("user").get(id);
    }

    void countCall(String api) {
        apiCalls.merge(api, 1, Integer::sum);
    }
}
