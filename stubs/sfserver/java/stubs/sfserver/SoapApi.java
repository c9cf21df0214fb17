// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class answers
// the SOAP endpoints the program's WSC clients call: partner (/services/Soap/u/<v>), tooling (/T/<v>),
// apex (/s/<v>: executeAnonymous records the request and returns a debug log saying what it received, kept
// as an ApexLog while the user is traced; it does not run Apex) and metadata (/m/<v>). Requests are read with DOM by local names; answers are written
// in the element order of the WSDL types (see Xml), with SOAP faults shaped as WSC expects them.
package stubs.sfserver;

import org.w3c.dom.Element;
import stubs.sfserver.Org.Err;
import stubs.sfserver.Org.Obj;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

final class SoapApi {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final SfServer srv;
    private final Org org;
    private final SfServer.Ex ex;
    private final char api;
    private final String version, ns, sobjNs, faultNs;
    private String userId;
    private final StringBuilder header = new StringBuilder();

    SoapApi(SfServer srv, SfServer.Ex ex) {
        this.srv = srv;
        this.org = srv.org;
        this.ex = ex;
        String[] seg = ex.path.split("/");
        api = seg.length > 3 ? seg[3].charAt(0) : 'u';
        version = seg.length > 4 ? seg[4] : SfServer.API;
        ns = switch (api) {
            case 'T' -> "urn:tooling.soap.sforce.com";
            case 's' -> "http://soap.sforce.com/2006/08/apex";
            case 'm' -> Meta.NS;
            default -> "urn:partner.soap.sforce.com";
        };
        sobjNs = api == 'T' ? "urn:sobject.tooling.soap.sforce.com" : "urn:sobject.partner.soap.sforce.com";
        faultNs = api == 'T' ? "urn:fault.tooling.soap.sforce.com" : api == 'u' ? "urn:fault.partner.soap.sforce.com" : null;
    }

    void handle() throws Exception {
        Element env;
        try {
            env = Xml.parse(ex.body);
        } catch (Exception e) {
            fault(new Err("INVALID_OPERATION", "Invalid SOAP request: " + e.getMessage()));
            return;
        }
        Element hdr = Xml.kid(env, "Header"), body = Xml.kid(env, "Body");
        Element op = body == null ? null : Xml.kid(body, null);
        if (op == null) {
            fault(new Err("INVALID_OPERATION", "No operation in the SOAP body"));
            return;
        }
        String name = op.getLocalName();
        try {
            if (!name.equals("login")) {
                userId = srv.user(Xml.text(Xml.kid(hdr, "SessionHeader"), "sessionId"));
                if (userId == null) {
                    throw new Err("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
                }
                synchronized (org) {
                    org.countCall(api == 'm' ? "metadata" : "soap");
                }
            }
            StringBuilder out = new StringBuilder();
            switch (api) {
                case 'm' -> metadata(name, op, out);
                case 's' -> apex(name, op, hdr, out);
                default -> partner(name, op, hdr, out);
            }
            respond(name, out.toString());
        } catch (Err e) {
            fault(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            fault(new Err("UNKNOWN_EXCEPTION", "An unexpected error occurred in the stand-in org: " + e));
        }
    }

    private void respond(String op, String results) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns=\"" + ns
                + "\" xmlns:sf=\"" + sobjNs + "\" xmlns:xsi=\"" + Xml.XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + (header.length() > 0 ? "<soapenv:Header>" + header + "</soapenv:Header>" : "")
                + "<soapenv:Body><" + op + "Response>" + results + "</" + op + "Response></soapenv:Body></soapenv:Envelope>";
        ex.send(200, "text/xml;charset=UTF-8", xml);
    }

    private void fault(Err e) throws Exception {
        String msg = e.getMessage() == null ? e.code : e.getMessage();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"").append(ENV)
                .append("\" xmlns:sf=\"").append(faultNs == null ? ns : faultNs).append("\" xmlns:xsi=\"").append(Xml.XSI)
                .append("\"><soapenv:Body><soapenv:Fault><faultcode>sf:").append(e.code).append("</faultcode><faultstring>")
                .append(Xml.esc(e.code + ": " + msg)).append("</faultstring>");
        if (faultNs != null) {
            String f = e.code.equals("INVALID_LOGIN") ? "LoginFault" : e.code.equals("INVALID_SESSION_ID") ? "UnexpectedErrorFault" : e.fault;
            sb.append("<detail><sf:").append(f).append(" xsi:type=\"sf:").append(f).append("\"><sf:exceptionCode>").append(e.code)
                    .append("</sf:exceptionCode><sf:exceptionMessage>").append(Xml.esc(msg)).append("</sf:exceptionMessage>");
            if (f.matches("InvalidSObjectFault|InvalidFieldFault|MalformedQueryFault|MalformedSearchFault")) {
                sb.append("<sf:row>").append(e.row).append("</sf:row><sf:column>").append(e.col).append("</sf:column>");
            }
            sb.append("</sf:").append(f).append("></detail>");
        }
        sb.append("</soapenv:Fault></soapenv:Body></soapenv:Envelope>");
        ex.send(500, "text/xml;charset=UTF-8", sb.toString());
    }

    // ---------------------------------------------------------------- partner and tooling

    private void partner(String name, Element op, Element hdr, StringBuilder out) throws Exception {
        boolean tooling = api == 'T';
        switch (name) {
            case "login" -> login(op, out);
            case "getUserInfo" -> Xml.write(out, "", "result", "P", "GetUserInfoResult", userInfo(userId));
            case "getServerTimestamp" -> out.append("<result><timestamp>").append(Org.SOAP_DT.format(Instant.now())).append("</timestamp></result>");
            case "describeGlobal" -> {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("encoding", "UTF-8");
                r.put("maxBatchSize", 200);
                synchronized (org) {
                    r.put("sobjects", org.objects.values().stream().filter(o -> tooling ? o.tooling : o.data).map(o -> org.describeSummary(o, restBase())).toList());
                }
                Xml.write(out, "", "result", "P", "DescribeGlobalResult", r);
            }
            case "describeSObject", "describeSObjects" -> {
                for (String t : Xml.texts(op, "sObjectType")) {
                    synchronized (org) {
                        Xml.write(out, "", "result", "P", "DescribeSObjectResult", org.describe(org.obj(t, tooling), restBase()));
                    }
                }
            }
            case "query", "queryAll" -> {
                String soql = Xml.text(op, "queryString");
                Soql.Result r = Soql.query(org, soql == null ? "" : soql, tooling, name.equals("queryAll"));
                queryResult(out, r.rows, r.totalSize, batchSize(hdr));
            }
            case "queryMore" -> {
                String loc = String.valueOf(Xml.text(op, "queryLocator"));
                List<Map<String, Object>> rows = srv.cursors.remove(loc);
                if (rows == null) {
                    throw new Err("INVALID_QUERY_LOCATOR", "invalid query locator").fault("InvalidQueryLocatorFault", 0, 0);
                }
                int total = Integer.parseInt(loc.substring(loc.lastIndexOf('-') + 1)) + rows.size();
                queryResult(out, rows, total, batchSize(hdr));
            }
            case "search" -> {
                List<Map<String, Object>> rows = Soql.search(org, String.valueOf(Xml.text(op, "searchString")));
                out.append("<result><queryId xsi:nil=\"true\"/>");
                for (Map<String, Object> r : rows) {
                    out.append("<searchRecords>");
                    sobject(out, "record", r);
                    out.append("</searchRecords>");
                }
                out.append("</result>");
            }
            case "retrieve" -> {
                String type = Xml.text(op, "sObjectType");
                List<String> ids = Xml.texts(op, "ids");
                Soql.Result r = Soql.query(org, "SELECT " + Xml.text(op, "fieldList") + " FROM " + type, tooling, false);
                for (String id : ids) {
                    Map<String, Object> row = r.rows.stream().filter(x -> id(x).equals(Org.to18(id))).findFirst().orElse(null);
                    if (row == null) {
                        out.append("<result xsi:nil=\"true\"/>");
                    } else {
                        sobject(out, "result", row);
                    }
                }
            }
            case "create", "update", "upsert" -> dml(name, op, hdr, out, tooling);
            case "delete", "undelete", "emptyRecycleBin" -> {
                List<Org.Result> results = new ArrayList<>();
                synchronized (org) {
                    for (String id : Xml.texts(op, "ids")) {
                        results.add(name.equals("delete") ? org.delete(id, tooling) : name.equals("undelete") ? org.undelete(id) : org.purge(id));
                    }
                }
                results.forEach(r -> Xml.write(out, "", "result", "P", "DeleteResult", result(r)));
            }
            case "resetPassword", "setPassword" -> {
                String uid = Org.to18(Xml.text(op, "userId"));
                synchronized (org) {
                    Map<String, Object> u = org.user(uid);
                    if (u == null) {
                        throw new Err("INVALID_ID_FIELD", "invalid user id: " + uid).fault("InvalidIdFault", 0, 0);
                    }
                    String pw = name.equals("setPassword") ? Xml.text(op, "password") : newPassword();
                    org.passwords.put(((String) u.get("Username")).toLowerCase(), pw);
                    if (name.equals("resetPassword")) {
                        Xml.write(out, "", "result", "P", "ResetPasswordResult", Map.of("password", pw));
                    }
                }
            }
            case "invalidateSessions" -> {
                for (String s : Xml.texts(op, "sessionIds")) {
                    boolean ok = srv.sessions.remove(s) != null;
                    Map<String, Object> r = new LinkedHashMap<>();
                    if (!ok) {
                        r.put("errors", List.of(Map.of("message", "invalid session id", "statusCode", "INVALID_SESSION_ID")));
                    }
                    r.put("success", ok);
                    Xml.write(out, "", "result", "P", "InvalidateSessionsResult", r);
                }
            }
            case "logout" -> srv.sessions.remove(Xml.text(Xml.kid(hdr, "SessionHeader"), "sessionId"));
            default -> throw new Err("INVALID_OPERATION", "Operation not supported by the stand-in org: " + name);
        }
    }

    private String restBase() {
        return "/services/data/v" + version;
    }

    private String newPassword() {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append("abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(r.nextInt(55)));
        }
        return sb.toString();
    }

    private void login(Element op, StringBuilder out) {
        Map<String, Object> u = srv.authenticate(Xml.text(op, "username"), Xml.text(op, "password"));
        synchronized (org) {
            org.recordLogin(Xml.text(op, "username"), u != null, version, ex.x.getRemoteAddress().getAddress().getHostAddress(), ex.header("Host"));
        }
        if (u == null) {
            throw new Err("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
        }
        String uid = (String) u.get("Id"), o15 = org.orgId.substring(0, 15);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("metadataServerUrl", srv.base() + "/services/Soap/m/" + version + "/" + o15);
        r.put("passwordExpired", false);
        String host = ex.header("Host");
        // In this stub the sandbox flag only reflects whether the request's Host header starts
        // with "test.", whereas Salesforce reports whether the org itself is a sandbox.
        r.put("sandbox", host != null && host.startsWith("test."));
        r.put("serverUrl", srv.base() + "/services/Soap/" + api + "/" + version + "/" + o15);
        r.put("sessionId", srv.newSession(uid));
        r.put("userId", uid);
        r.put("userInfo", userInfo(uid));
        Xml.write(out, "", "result", "P", "LoginResult", r);
    }

    private Map<String, Object> userInfo(String uid) {
        Map<String, Object> u;
        synchronized (org) {
            u = org.user(uid);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        // The currency, attachment size limit, session lifetime and UI skin are fixed values in
        // this stub; Salesforce fills them from the org's and the user's own settings.
        m.put("currencySymbol", "$");
        m.put("orgAttachmentFileSizeLimit", 26214400);
        m.put("orgDefaultCurrencyIsoCode", "USD");
        m.put("orgDefaultCurrencyLocale", "en_US");
        m.put("organizationId", org.orgId);
        m.put("organizationName", org.orgName);
        m.put("profileId", u.get("ProfileId"));
        m.put("roleId", u.get("UserRoleId"));
        m.put("sessionSecondsValid", 7200);
        m.put("userDefaultCurrencyIsoCode", "USD");
        m.put("userEmail", u.get("Email"));
        m.put("userFullName", u.get("Name"));
        m.put("userId", uid);
        m.put("userLanguage", u.getOrDefault("LanguageLocaleKey", "en_US"));
        m.put("userLocale", u.getOrDefault("LocaleSidKey", "en_US"));
        m.put("userName", u.get("Username"));
        m.put("userTimeZone", u.getOrDefault("TimeZoneSidKey", "GMT"));
        m.put("userType", u.getOrDefault("UserType", "Standard"));
        m.put("userUiSkin", "Theme3");
        return m;
    }

    private int batchSize(Element hdr) {
        String b = Xml.text(Xml.kid(hdr, "QueryOptions"), "batchSize");
        return b == null ? 500 : Math.max(200, Math.min(2000, Integer.parseInt(b.trim())));
    }

    /** Writes one page of rows; the rest waits under a query locator "<id>-<rows so far>". */
    private void queryResult(StringBuilder out, List<Map<String, Object>> rows, int total, int batch) {
        int shown = total - rows.size();
        List<Map<String, Object>> page = rows.subList(0, Math.min(batch, rows.size()));
        boolean done = rows.size() <= batch;
        out.append("<result><done>").append(done).append("</done>");
        if (done) {
            out.append("<queryLocator xsi:nil=\"true\"/>");
        } else {
            String loc = org.newId("01g") + "-" + (shown + page.size());
            srv.cursors.put(loc, new ArrayList<>(rows.subList(page.size(), rows.size())));
            out.append("<queryLocator>").append(loc).append("</queryLocator>");
        }
        page.forEach(r -> sobject(out, "records", r));
        out.append("<size>").append(total).append("</size></result>");
    }

    private static String id(Map<String, Object> row) {
        String url = (String) ((Map<?, ?>) row.get("attributes")).get("url");
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    /** A record (query row) as a partner/tooling sObject element. */
    @SuppressWarnings("unchecked")
    private void sobject(StringBuilder out, String el, Map<String, Object> row) {
        String type = (String) ((Map<?, ?>) row.get("attributes")).get("type");
        String xsiType = api == 'T' ? type : "sf:sObject";
        boolean agg = type.equals("AggregateResult");
        out.append('<').append(el).append(" xsi:type=\"").append(xsiType).append("\"><sf:type>").append(type).append("</sf:type>");
        String id = id(row);
        out.append(id == null ? "<sf:Id xsi:nil=\"true\"/>" : "<sf:Id>" + id + "</sf:Id>");
        row.forEach((k, v) -> {
            if (k.equals("attributes")) {
                return;
            }
            if (v instanceof Map) {
                sobject(out, "sf:" + k, (Map<String, Object>) v);
            } else if (v instanceof Soql.Sub s) {
                out.append("<sf:").append(k).append(" xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>");
                s.records.forEach(r -> sobject(out, "records", r));
                out.append("<size>").append(s.records.size()).append("</size></sf:").append(k).append('>');
            } else if (v == null) {
                out.append("<sf:").append(k).append(" xsi:nil=\"true\"/>");
            } else {
                String xt = !agg ? "" : v instanceof Integer ? " xsi:type=\"xsd:int\"" : v instanceof Double ? " xsi:type=\"xsd:double\"" : " xsi:type=\"xsd:string\"";
                out.append("<sf:").append(k).append(xt).append('>').append(Xml.esc(Org.text(v))).append("</sf:").append(k).append('>');
            }
        });
        out.append("</").append(el).append('>');
    }

    private static Map<String, Object> result(Org.Result r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("created", r.created);
        List<Map<String, Object>> errs = new ArrayList<>();
        for (Err e : r.errors) {
            errs.add(Map.of("fields", e.fields, "message", e.getMessage(), "statusCode", e.code));
        }
        m.put("errors", errs);
        m.put("id", r.ok() ? r.id : null);
        m.put("success", r.ok());
        return m;
    }

    private void dml(String name, Element op, Element hdr, StringBuilder out, boolean tooling) {
        boolean allOrNone = "true".equals(Xml.text(Xml.kid(hdr, "AllOrNoneHeader"), "allOrNone"));
        List<Org.Result> results = new ArrayList<>();
        synchronized (org) {
            Map<String, LinkedHashMap<String, Map<String, Object>>> snapshot = allOrNone ? snapshot() : null;
            for (Element so : Xml.kids(op, "sObjects")) {
                Org.Result r;
                try {
                    String type = Xml.text(so, "type");
                    if (type == null) {
                        type = so.getAttributeNS(Xml.XSI, "type").replaceFirst("^.*:", "");
                    }
                    Obj o = org.obj(type, tooling);
                    Map<String, Object> vals = new LinkedHashMap<>();
                    List<String> toNull = new ArrayList<>();
                    String id = null;
                    for (Element f : Xml.kids(so, null)) {
                        String fn = f.getLocalName();
                        if (fn.equals("type")) {
                            continue;
                        }
                        if (fn.equals("fieldsToNull")) {
                            toNull.add(f.getTextContent());
                        } else if (fn.equalsIgnoreCase("Id")) {
                            id = f.getTextContent();
                        } else if (!Xml.kids(f, null).isEmpty()) {
                            resolveReference(o, fn, f, vals);
                        } else {
                            vals.put(fn, "true".equals(f.getAttributeNS(Xml.XSI, "nil")) ? null : f.getTextContent());
                        }
                    }
                    r = switch (name) {
                        case "create" -> org.insert(type, vals, userId, tooling);
                        case "update" -> id == null ? failed(new Err("MISSING_ARGUMENT", "Id not specified in an update call")) : org.update(type, id, vals, toNull, userId, tooling);
                        default -> org.upsert(type, Xml.text(op, "externalIDFieldName"), id == null ? vals : withId(vals, id), userId);
                    };
                } catch (Err e) {
                    r = failed(e);
                }
                results.add(r);
            }
            if (allOrNone && results.stream().anyMatch(r -> !r.ok())) {
                org.data.clear();
                org.data.putAll(snapshot);
                for (Org.Result r : results) {
                    if (r.ok()) {
                        r.errors.add(new Err("ALL_OR_NONE_OPERATION_ROLLED_BACK", "Record rolled back because not all records were valid and the request was using AllOrNone header"));
                    }
                }
            }
        }
        results.forEach(r -> Xml.write(out, "", "result", "P", name.equals("upsert") ? "UpsertResult" : "SaveResult", result(r)));
    }

    private static Map<String, Object> withId(Map<String, Object> vals, String id) {
        Map<String, Object> m = new LinkedHashMap<>(vals);
        m.put("Id", id);
        return m;
    }

    private static Org.Result failed(Err e) {
        Org.Result r = new Org.Result();
        r.errors.add(e);
        return r;
    }

    /** A nested &lt;Account&gt;&lt;type&gt;Account&lt;/type&gt;&lt;Ext__c&gt;v&lt;/Ext__c&gt;&lt;/Account&gt; becomes AccountId = the match. */
    private void resolveReference(Obj o, String rel, Element e, Map<String, Object> vals) {
        Org.Field ref = o.fields.values().stream().filter(f -> rel.equalsIgnoreCase(f.relationshipName)).findFirst()
                .orElseThrow(() -> new Err("INVALID_FIELD", "No such relation '" + rel + "' on entity '" + o.name + "'").fault("InvalidFieldFault", 0, 0));
        Element key = Xml.kids(e, null).stream().filter(k -> !k.getLocalName().equals("type")).findFirst().orElse(null);
        String target = Objects.requireNonNullElse(Xml.text(e, "type"), ref.referenceTo.get(0));
        String soql = "SELECT Id FROM " + target + " WHERE " + key.getLocalName() + " = '" + key.getTextContent().replace("\\", "\\\\").replace("'", "\\'") + "'";
        List<Map<String, Object>> rows = Soql.query(org, soql, false, false).rows;
        if (rows.size() != 1) {
            throw new Err(rows.isEmpty() ? "INVALID_FIELD" : "DUPLICATE_EXTERNAL_ID", (rows.isEmpty() ? "Foreign key external ID: " + key.getTextContent() + " not found for field "
                    : "More than 1 record found for external id field: ") + key.getLocalName() + " in entity " + target).field(ref.name);
        }
        vals.put(ref.name, id(rows.get(0)));
    }

    private Map<String, LinkedHashMap<String, Map<String, Object>>> snapshot() {
        Map<String, LinkedHashMap<String, Map<String, Object>>> copy = new HashMap<>();
        org.data.forEach((k, recs) -> {
            LinkedHashMap<String, Map<String, Object>> c = new LinkedHashMap<>();
            recs.forEach((id, r) -> {
                Map<String, Object> rc = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                rc.putAll(r);
                c.put(id, rc);
            });
            copy.put(k, c);
        });
        return copy;
    }

    // ---------------------------------------------------------------- apex

    private void apex(String name, Element op, Element hdr, StringBuilder out) {
        if (!name.equals("executeAnonymous")) {
            throw new Err("INVALID_OPERATION", "Operation not supported by the stand-in org: " + name);
        }
        String code = Objects.requireNonNullElse(Xml.text(op, "String"), "");
        srv.apexRequests.add(code);
        Element dh = Xml.kid(hdr, "DebuggingHeader");
        StringBuilder levels = new StringBuilder();
        for (Element c : Xml.kids(dh, "categories")) {
            levels.append(levels.length() > 0 ? ";" : "").append(Xml.text(c, "category").toUpperCase()).append(',').append(Xml.text(c, "level").toUpperCase());
        }
        // A brace/parenthesis check stands in for compiling; nothing is executed.
        int line = 1, col = 0, depth = 0, paren = 0, badLine = 0, badCol = 0;
        String stripped = code.replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*|'(\\\\.|[^'\\\\])*'", " ");
        for (char ch : stripped.toCharArray()) {
            col++;
            if (ch == '\n') {
                line++;
                col = 0;
            }
            depth += ch == '{' ? 1 : ch == '}' ? -1 : 0;
            paren += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if ((depth < 0 || paren < 0) && badLine == 0) {
                badLine = line;
                badCol = col;
            }
        }
        String problem = badLine > 0 ? "Unexpected token '" + (depth < 0 ? "}" : ")") + "'." : depth > 0 || paren > 0 ? "Unexpected token '<EOF>'." : null;
        if (problem != null && badLine == 0) {
            badLine = line;
            badCol = col;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("column", problem == null ? -1 : badCol);
        r.put("compileProblem", problem);
        r.put("compiled", problem == null);
        r.put("exceptionMessage", null);
        r.put("exceptionStackTrace", null);
        r.put("line", problem == null ? -1 : badLine);
        r.put("success", problem == null);
        Xml.write(out, "", "result", "P", "ExecuteAnonymousResult", r);
        String t = DateTimeFormatter.ofPattern("HH:mm:ss.S").withZone(ZoneOffset.UTC).format(Instant.now());
        StringBuilder log = new StringBuilder(version).append(' ').append(levels.length() > 0 ? levels : "APEX_CODE,DEBUG").append('\n');
        for (String l : code.split("\n", -1)) {
            log.append("Execute Anonymous: ").append(l).append('\n');
        }
        // In this stub every log line carries the same clock time and fixed nanosecond counters,
        // unlike a Salesforce debug log, whose entries are timed as the code runs.
        log.append(t).append(" (1000000)|EXECUTION_STARTED\n");
        log.append(t).append(" (1100000)|CODE_UNIT_STARTED|[EXTERNAL]|execute_anonymous_apex\n");
        log.append(t).append(" (1200000)|USER_DEBUG|[1]|INFO|Stand-in org: anonymous Apex received (").append(code.length()).append(" characters, ")
                .append(code.split("\n", -1).length).append(" lines) and recorded; ")
                .append(problem == null ? "it was not executed, so it changed no data." : "it did not compile: " + problem).append('\n');
        log.append(t).append(" (1300000)|CODE_UNIT_FINISHED|execute_anonymous_apex\n");
        log.append(t).append(" (1400000)|EXECUTION_FINISHED\n");
        header.append("<DebuggingInfo><debugLog>").append(Xml.esc(log.toString())).append("</debugLog></DebuggingInfo>");
        synchronized (org) {
            // As on Salesforce, an ApexLog is kept only while a trace flag on the user is active.
            if (org.rows(org.obj("TraceFlag"), false).stream().noneMatch(f -> userId.equals(f.get("TracedEntityId"))
                    && f.get("ExpirationDate") instanceof Instant e && e.isAfter(Instant.now()))) {
                return;
            }
            Map<String, Object> vals = new LinkedHashMap<>();
            vals.put("LogUserId", userId);
            vals.put("Operation", "executeAnonymous");
            vals.put("Request", "Api");
            vals.put("Application", "Unknown");
            vals.put("Location", "Monitoring");
            vals.put("Status", problem == null ? "Success" : "Compile Error");
            vals.put("LogLength", log.length());
            // The duration is always 1 millisecond in this stub; Salesforce records the measured
            // run time of the request.
            vals.put("DurationMilliseconds", 1);
            vals.put("StartTime", Instant.now());
            Map<String, Object> rec = new LinkedHashMap<>(vals);
            Org.Result res = org.insertSystem("ApexLog", rec, userId);
            org.apexLogBodies.put(res.id, log.toString());
        }
    }

    // ---------------------------------------------------------------- metadata

    private void metadata(String name, Element op, StringBuilder out) throws Exception {
        Meta meta = new Meta(org, userId);
        synchronized (org) {
            // As on Salesforce, the Metadata API needs Modify All Data from one of the user's permission sets (the profile's included)
            if (org.rows(org.obj("PermissionSetAssignment"), false).stream().noneMatch(a -> userId.equals(a.get("AssigneeId"))
                    && Boolean.TRUE.equals(Objects.requireNonNullElse(org.find((String) a.get("PermissionSetId")), Map.of()).get("PermissionsModifyAllData")))) {
                // In this stub only Modify All Data passes, though the message also names Modify
                // Metadata; Salesforce also admits a user who has just the Modify Metadata
                // permission.
                throw new Err("INSUFFICIENT_ACCESS", "use of the Metadata API requires a user with the ModifyAllData or ModifyMetadata permissions");
            }
            switch (name) {
                case "describeMetadata" -> Xml.write(out, "", "result", "M", "DescribeMetadataResult", meta.describe());
                case "listMetadata" -> {
                    for (Element q : Xml.kids(op, "queries")) {
                        String type = Xml.text(q, "type");
                        for (Object[] e : meta.entries(type, Xml.text(q, "folder"))) {
                            Xml.write(out, "", "result", "M", "FileProperties", meta.fileProps(type, e));
                        }
                    }
                }
                case "readMetadata" -> {
                    String type = Xml.text(op, "type");
                    out.append("<result>");
                    for (String inner : meta.read(type, Xml.texts(op, "fullNames"))) {
                        out.append("<records xsi:type=\"").append(type).append("\">").append(inner).append("</records>");
                    }
                    out.append("</result>");
                }
                case "retrieve" -> {
                    String id = org.newId("09S");
                    srv.asyncResults.put(id, meta.retrieve(Xml.kid(op, "retrieveRequest"), id));
                    async(out, id);
                }
                case "checkRetrieveStatus", "checkDeployStatus" -> {
                    Map<String, Object> r = srv.asyncResults.get(Org.to18(String.valueOf(Xml.text(op, "asyncProcessId"))));
                    if (r == null) {
                        throw new Err("INVALID_ID_FIELD", "Invalid async request id");
                    }
                    r = new LinkedHashMap<>(r);
                    if (name.equals("checkRetrieveStatus")) {
                        if (!"true".equals(Xml.text(op, "includeZip"))) {
                            r.remove("zipFile");
                        }
                        Xml.write(out, "", "result", "M", "RetrieveResult", r);
                    } else {
                        if (!"true".equals(Xml.text(op, "includeDetails"))) {
                            r.put("details", new HashMap<>());
                        }
                        Xml.write(out, "", "result", "M", "DeployResult", r);
                    }
                }
                case "deploy" -> {
                    Element opts = Xml.kid(op, "DeployOptions");
                    byte[] zip = Base64.getDecoder().decode(Objects.requireNonNullElse(Xml.text(op, "ZipFile"), "").replaceAll("\\s", ""));
                    String id = org.newId("0Af");
                    boolean checkOnly = "true".equals(Xml.text(opts, "checkOnly"));
                    Map<String, Object> r = meta.deploy(zip, checkOnly, !"false".equals(Xml.text(opts, "rollbackOnError")), id);
                    if (checkOnly && Boolean.TRUE.equals(r.get("success"))) {
                        srv.validatedZips.put(id, zip);
                    }
                    srv.asyncResults.put(id, r);
                    async(out, id);
                }
                case "deployRecentValidation" -> {
                    byte[] zip = srv.validatedZips.remove(Org.to18(String.valueOf(Xml.text(op, "validationId"))));
                    if (zip == null) {
                        throw new Err("INVALID_ID_FIELD", "The validation ID is not valid or the validation is no longer available for quick deploy");
                    }
                    String id = org.newId("0Af");
                    srv.asyncResults.put(id, meta.deploy(zip, false, true, id));
                    out.append("<result>").append(id).append("</result>");
                }
                case "cancelDeploy" -> {
                    String id = Org.to18(String.valueOf(Xml.text(op, "String")));
                    Map<String, Object> r = srv.asyncResults.get(id);
                    if (r == null) {
                        throw new Err("INVALID_ID_FIELD", "Invalid async request id");
                    }
                    // Nothing is cancelled in this stub. The stored deploy result stays as it was,
                    // and done comes back true at once. Salesforce stops a pending deployment and
                    // may answer done false until the cancel completes.
                    Xml.write(out, "", "result", "M", "CancelDeployResult", Map.of("done", true, "id", id));
                }
                case "createMetadata", "updateMetadata", "upsertMetadata" -> {
                    String kind = name.replace("Metadata", "");
                    for (Element md : Xml.kids(op, "metadata")) {
                        Xml.write(out, "", "result", "M", kind.equals("upsert") ? "UpsertResult" : "SaveResult", meta.save(kind, md));
                    }
                }
                case "deleteMetadata" -> {
                    String type = Xml.text(op, "type");
                    for (String n : Xml.texts(op, "fullNames")) {
                        Map<String, Object> r = new LinkedHashMap<>();
                        boolean ok = meta.delete(type, n);
                        if (!ok) {
                            r.put("errors", List.of(Map.of("message", "No " + type + " named: " + n + " found", "statusCode", "INVALID_CROSS_REFERENCE_KEY")));
                        }
                        r.put("fullName", n);
                        r.put("success", ok);
                        Xml.write(out, "", "result", "M", "DeleteResult", r);
                    }
                }
                case "renameMetadata" -> Xml.write(out, "", "result", "M", "SaveResult",
                        meta.rename(Xml.text(op, "type"), Xml.text(op, "oldFullName"), Xml.text(op, "newFullName")));
                default -> throw new Err("INVALID_OPERATION", "Operation not supported by the stand-in org: " + name);
            }
        }
    }

    private static void async(StringBuilder out, String id) {
        // The retrieve or deploy has already run by the time this answer is written, yet it
        // reports Queued and done false. The first status check then returns the finished result.
        // Salesforce runs the job in the background and may report it as in progress over several
        // polls.
        out.append("<result><done>false</done><id>").append(id).append("</id><state>Queued</state></result>");
    }
}
