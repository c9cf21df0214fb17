// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class answers
// the REST API (/services/data/vXX.X and its /tooling part): resources, sobjects describe/CRUD/upsert by
// external id, list views, query/queryAll with nextRecordsUrl paging and explain, search (SOSL), limits,
// record counts, recently viewed records, async SOQL jobs, ApexLog bodies and tooling executeAnonymous (recorded, not run).
package stubs.sfserver;

import stubs.sfserver.Org.Err;
import stubs.sfserver.Org.Obj;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Routes REST API requests to handlers that answer from the shared in-memory org with JSON shaped
 * like the Salesforce REST API. Query results are served a page at a time from remainders that the
 * server keeps under "<id>-<offset>" locators.
 */
final class RestApi {

    private final SfServer srv;
    private final Org org;
    private final SfServer.Ex ex;
    private String userId, version, base;
    private boolean tooling;

    RestApi(SfServer srv, SfServer.Ex ex) {
        this.srv = srv;
        this.org = srv.org;
        this.ex = ex;
    }

    void handle() throws Exception {
        String[] seg = Arrays.stream(ex.path.split("/")).filter(s -> !s.isEmpty()).map(s -> java.net.URLDecoder.decode(s, java.nio.charset.StandardCharsets.UTF_8)).toArray(String[]::new);
        if (seg.length == 2) {
            // Only one API version is listed here, while Salesforce lists every API version it
            // supports.
            ex.json(200, List.of(Map.of("label", "Summer '25", "url", "/services/data/v" + SfServer.API, "version", SfServer.API)));
            return;
        }
        String auth = ex.header("Authorization");
        userId = srv.user(auth == null ? null : auth.replaceFirst("^(Bearer|OAuth)\\s+", ""));
        if (userId == null) {
            ex.json(401, List.of(Map.of("message", "Session expired or invalid", "errorCode", "INVALID_SESSION_ID")));
            return;
        }
        version = seg[2].substring(1);
        tooling = seg.length > 3 && seg[3].equals("tooling");
        base = "/services/data/v" + version + (tooling ? "/tooling" : "");
        List<String> rest = new ArrayList<>(Arrays.asList(seg).subList(tooling ? 4 : 3, seg.length));
        synchronized (org) {
            org.countCall("rest");
        }
        try {
            route(rest);
        } catch (Err e) {
            if (e.code.equals("INVALID_TYPE") && !rest.isEmpty() && rest.get(0).equals("sobjects")) {
                notFound();
            } else {
                error(400, e);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(500, new Err("UNKNOWN_EXCEPTION", "An unexpected error occurred in the stand-in org: " + e));
        }
    }

    private void error(int status, Err e) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", e.getMessage());
        m.put("errorCode", e.code);
        if (!e.fields.isEmpty()) {
            m.put("fields", e.fields);
        }
        ex.json(status, List.of(m));
    }

    private void notFound() throws Exception {
        ex.json(404, List.of(Map.of("errorCode", "NOT_FOUND", "message", "The requested resource does not exist")));
    }

    private void route(List<String> r) throws Exception {
        String head = r.isEmpty() ? "" : r.get(0);
        String m = ex.method;
        switch (head) {
            case "" -> {
                Map<String, Object> res = new LinkedHashMap<>();
                for (String k : List.of("sobjects", "query", "queryAll", "search", "limits", "recent", "tooling")) {
                    res.put(k, base + "/" + k);
                }
                ex.json(200, res);
            }
            case "sobjects" -> sobjects(r, m);
            case "query", "queryAll" -> {
                if (r.size() > 1) {
                    page(r.get(1), batch());
                } else if (ex.params.containsKey("explain")) {
                    explain(ex.params.get("explain"));
                } else {
                    Soql.Result res = Soql.query(org, Objects.requireNonNullElse(ex.params.get("q"), ""), tooling, head.equals("queryAll"));
                    String loc = org.newId("01g");
                    srv.cursors.put(loc + "-0", res.rows);
                    page(loc + "-0", batch(), res.totalSize);
                }
            }
            case "search" -> {
                List<Map<String, Object>> rows = Soql.search(org, Objects.requireNonNullElse(ex.params.get("q"), ""));
                ex.json(200, Map.of("searchRecords", rows.stream().map(this::json).toList()));
            }
            case "limits" -> {
                if (r.size() > 1 && r.get(1).equals("recordCount")) {
                    recordCount();
                } else {
                    limits();
                }
            }
            case "recent" -> {
                List<Map<String, Object>> out = new ArrayList<>();
                synchronized (org) {
                    for (String id : org.recent) {
                        Map<String, Object> rec = org.find(id);
                        if (rec != null && !Boolean.TRUE.equals(rec.get("IsDeleted"))) {
                            Obj o = org.obj(org.typeOf(rec));
                            Map<String, Object> x = new LinkedHashMap<>();
                            x.put("attributes", Soql.attrs(o.name, id));
                            x.put("Id", id);
                            x.put(o.nameField().name, rec.get(o.nameField().name));
                            out.add(x);
                        }
                    }
                }
                ex.json(200, out);
            }
            case "async-queries" -> asyncQueries(r, m);
            // Any anonymous body is reported as compiled and successful with no problem or
            // exception, whereas Salesforce compiles and runs the Apex and reports compile errors
            // and runtime exceptions.
            case "executeAnonymous" -> {
                String code = Objects.requireNonNullElse(ex.params.get("anonymousBody"), "");
                srv.apexRequests.add(code);
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("line", -1);
                res.put("column", -1);
                res.put("compiled", true);
                res.put("success", true);
                res.put("compileProblem", null);
                res.put("exceptionStackTrace", null);
                res.put("exceptionMessage", null);
                ex.json(200, res);
            }
            default -> notFound();
        }
    }

    private int batch() {
        String opt = ex.header("Sforce-Query-Options");
        if (opt != null && opt.matches("(?i).*batchSize\\s*=\\s*\\d+.*")) {
            return Math.max(200, Math.min(2000, Integer.parseInt(opt.replaceAll("(?i).*batchSize\\s*=\\s*(\\d+).*", "$1"))));
        }
        return 2000;
    }

    private void page(String locator, int batch) throws Exception {
        page(locator, batch, -1);
    }

    /** One page from a cursor "<id>-<offset>"; the remainder is kept under the next offset. */
    private void page(String locator, int batch, int total) throws Exception {
        List<Map<String, Object>> rows = srv.cursors.remove(locator);
        if (rows == null) {
            ex.json(400, List.of(Map.of("message", "invalid query locator", "errorCode", "INVALID_QUERY_LOCATOR")));
            return;
        }
        int offset = Integer.parseInt(locator.substring(locator.lastIndexOf('-') + 1));
        if (total < 0) {
            total = offset + rows.size();
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("totalSize", total);
        List<Map<String, Object>> pageRows = rows.subList(0, Math.min(batch, rows.size()));
        boolean done = rows.size() <= batch;
        res.put("done", done);
        if (!done) {
            String next = locator.substring(0, locator.lastIndexOf('-')) + "-" + (offset + pageRows.size());
            srv.cursors.put(next, new ArrayList<>(rows.subList(pageRows.size(), rows.size())));
            res.put("nextRecordsUrl", base + "/query/" + next);
        }
        res.put("records", pageRows.stream().map(this::json).toList());
        ex.json(200, res);
    }

    /** A query row as REST JSON: dates formatted, child rows as a nested query result. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> json(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        row.forEach((k, v) -> {
            if (k.equals("attributes")) {
                Map<String, Object> a = new LinkedHashMap<>((Map<String, Object>) v);
                a.computeIfPresent("url", (x, u) -> ((String) u).replace("/v" + SfServer.API + "/", "/v" + version + "/"));
                out.put(k, a);
            } else if (v instanceof Soql.Sub s) {
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put("totalSize", s.records.size());
                sub.put("done", true);
                sub.put("records", s.records.stream().map(this::json).toList());
                out.put(k, sub);
            } else if (v instanceof Map) {
                out.put(k, json((Map<String, Object>) v));
            } else {
                out.put(k, Org.json(v));
            }
        });
        return out;
    }

    private Map<String, Object> body() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> m = ex.body.length == 0 ? new LinkedHashMap<>() : SfServer.JSON.readValue(ex.body, LinkedHashMap.class);
        return m;
    }

    private void sobjects(List<String> r, String m) throws Exception {
        if (r.size() == 1) {
            if (notModified()) {
                return;
            }
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("encoding", "UTF-8");
            res.put("maxBatchSize", 200);
            synchronized (org) {
                res.put("sobjects", org.objects.values().stream().filter(o -> tooling ? o.tooling : o.data).map(o -> org.describeSummary(o, base)).toList());
            }
            ex.json(200, res);
            return;
        }
        Obj o;
        synchronized (org) {
            o = org.obj(r.get(1), tooling);
        }
        String sub = r.size() > 2 ? r.get(2) : null;
        if (sub == null) {
            if (m.equals("POST")) {
                Org.Result res = org.insert(o.name, body(), userId, tooling);
                saved(res, 201, false);
            } else {
                synchronized (org) {
                    // recentItems is always empty in this stub, while Salesforce fills it with
                    // recently viewed records of that object.
                    ex.json(200, Map.of("objectDescribe", org.describeSummary(o, base), "recentItems", List.of()));
                }
            }
        } else if (sub.equals("describe")) {
            if (notModified()) {
                return;
            }
            synchronized (org) {
                ex.json(200, org.describe(o, base));
            }
        } else if (sub.equals("listviews")) {
            listViews(o, r);
        } else if (r.size() == 4 && o.field(sub) != null) {
            byExternalId(o, sub, r.get(3), m);
        } else if (r.size() == 4 && r.get(3).equals("Body")) {
            String body;
            synchronized (org) {
                body = org.apexLogBodies.get(Org.to18(sub));
            }
            if (body == null) {
                notFound();
            } else {
                ex.send(200, "text/plain;charset=UTF-8", body);
            }
        } else {
            record(o, sub, m);
        }
    }

    /** Answers 304 when the schema has not changed since If-Modified-Since (RFC 1123, or "... z" as the program sends it). */
    private boolean notModified() throws Exception {
        String ims = ex.header("If-Modified-Since");
        for (String pattern : new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss X" }) {
            try {
                if (ims != null && !ZonedDateTime.parse(ims, DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)).toInstant().isBefore(org.schemaStamp)) {
                    ex.send(304, null, new byte[0]);
                    return true;
                }
                return false;
            } catch (java.time.format.DateTimeParseException e) {
                // try the next form
            }
        }
        return false;
    }

    private void saved(Org.Result res, int okStatus, boolean upsert) throws Exception {
        if (!res.ok()) {
            error(400, res.errors.get(0));
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", res.id);
        out.put("success", true);
        out.put("errors", List.of());
        if (upsert) {
            out.put("created", res.created);
        }
        ex.json(okStatus, out);
    }

    private void record(Obj o, String id, String m) throws Exception {
        id = Org.to18(id);
        switch (m) {
            case "GET" -> {
                String fields = ex.params.get("fields");
                String sel = fields != null ? fields : o.fields.values().stream().map(f -> f.name).collect(Collectors.joining(","));
                List<Map<String, Object>> rows = Soql.query(org, "SELECT " + sel + " FROM " + o.name + " WHERE Id = '" + id + "'", tooling, false).rows;
                if (rows.isEmpty()) {
                    notFound();
                    return;
                }
                synchronized (org) {
                    org.recent.remove(id);
                    org.recent.addFirst(id);
                    while (org.recent.size() > 200) {
                        org.recent.removeLast();
                    }
                }
                ex.json(200, json(rows.get(0)));
            }
            case "PATCH" -> {
                Org.Result res = org.update(o.name, id, body(), null, userId, tooling);
                if (res.ok()) {
                    ex.send(204, null, new byte[0]);
                } else {
                    error(res.errors.get(0).code.matches("INVALID_CROSS_REFERENCE_KEY|ENTITY_IS_DELETED") ? 404 : 400, res.errors.get(0));
                }
            }
            case "DELETE" -> {
                Org.Result res = org.delete(id, tooling);
                if (res.ok()) {
                    ex.send(204, null, new byte[0]);
                } else {
                    error(404, res.errors.get(0));
                }
            }
            default -> ex.json(405, List.of(Map.of("errorCode", "METHOD_NOT_ALLOWED", "message", "HTTP Method '" + m + "' not allowed. Allowed are GET,PATCH,DELETE")));
        }
    }

    private void byExternalId(Obj o, String field, String value, String m) throws Exception {
        if (m.equals("PATCH")) {
            Map<String, Object> vals = body();
            vals.put(field, value);
            Org.Result res = org.upsert(o.name, field, vals, userId);
            saved(res, res.created ? 201 : 200, true);
        } else {
            List<Map<String, Object>> rows = Soql.query(org, "SELECT Id FROM " + o.name + " WHERE " + field + " = '" + value.replace("'", "\\'") + "'", tooling, false).rows;
            if (rows.size() != 1) {
                notFound();
            } else {
                String url = (String) ((Map<?, ?>) rows.get(0).get("attributes")).get("url");
                record(o, url.substring(url.lastIndexOf('/') + 1), m);
            }
        }
    }

    private void listViews(Obj o, List<String> r) throws Exception {
        List<Org.Comp> views;
        synchronized (org) {
            views = org.comps("ListView").values().stream().filter(c -> c.fullName.startsWith(o.name + ".")).toList();
        }
        if (r.size() == 3) {
            List<Map<String, Object>> lv = new ArrayList<>();
            for (Org.Comp c : views) {
                Map<String, Object> v = new LinkedHashMap<>();
                String u = base + "/sobjects/" + o.name + "/listviews/" + c.id;
                v.put("describeUrl", u + "/describe");
                v.put("developerName", c.fullName.substring(c.fullName.indexOf('.') + 1));
                v.put("id", c.id);
                v.put("label", Virtuals.tag(c.xml, "label", c.fullName));
                v.put("resultsUrl", u + "/results");
                v.put("soqlCompatible", true);
                v.put("url", u);
                lv.add(v);
            }
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("done", true);
            res.put("listviews", lv);
            res.put("nextRecordsUrl", null);
            res.put("size", lv.size());
            res.put("sobjectType", o.name);
            ex.json(200, res);
            return;
        }
        Org.Comp c = views.stream().filter(v -> v.id.equals(Org.to18(r.get(3)))).findFirst().orElse(null);
        // Only describe is answered for a single list view, so the advertised resultsUrl gets 404
        // here, while Salesforce returns the view's records there.
        if (c == null || r.size() < 5 || !r.get(4).equals("describe")) {
            notFound();
            return;
        }
        // columns and filters of the list view's metadata, turned into its SOQL
        List<String> cols = new ArrayList<>(List.of("Id"));
        java.util.regex.Matcher cm = java.util.regex.Pattern.compile("<columns>([^<]*)</columns>").matcher(c.xml);
        while (cm.find()) {
            String f = cm.group(1).substring(cm.group(1).lastIndexOf('.') + 1);
            Org.Field fd = o.field(f);
            if (fd != null && !cols.contains(fd.name)) {
                cols.add(fd.name);
            }
        }
        List<String> where = new ArrayList<>();
        java.util.regex.Matcher fm = java.util.regex.Pattern.compile("<filters><field>([^<]*)</field><operation>([^<]*)</operation>(?:<value>([^<]*)</value>)?</filters>").matcher(c.xml);
        while (fm.find()) {
            Org.Field fd = o.field(fm.group(1).substring(fm.group(1).lastIndexOf('.') + 1));
            if (fd == null) {
                continue;
            }
            String v = fm.group(3) == null ? "" : fm.group(3);
            String lit = fd.type.matches("boolean|int|double|currency|percent|date|datetime") ? (v.isEmpty() ? "null" : v) : "'" + v.replace("'", "\\'") + "'";
            where.add(fd.name + switch (fm.group(2)) {
                case "notEqual" -> " != " + lit;
                case "lessThan" -> " < " + lit;
                case "greaterThan" -> " > " + lit;
                case "lessOrEqual" -> " <= " + lit;
                case "greaterOrEqual" -> " >= " + lit;
                case "contains" -> " LIKE '%" + v.replace("'", "\\'") + "%'";
                case "startsWith" -> " LIKE '" + v.replace("'", "\\'") + "%'";
                default -> " = " + lit;
            });
        }
        String query = "SELECT " + String.join(", ", cols) + " FROM " + o.name + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                + " ORDER BY " + o.nameField().name + " ASC NULLS FIRST, Id ASC NULLS FIRST";
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("columns", cols.stream().map(f -> Map.of("fieldNameOrPath", f, "label", o.field(f).label, "type", o.field(f).type)).toList());
        res.put("id", c.id);
        res.put("orderBy", List.of(Map.of("fieldNameOrPath", o.nameField().name, "sortDirection", "ascending", "nullsPosition", "first")));
        res.put("query", query);
        res.put("scope", Virtuals.tag(c.xml, "filterScope", "Everything").toLowerCase());
        res.put("sobjectType", o.name);
        ex.json(200, res);
    }

    private void explain(String soql) throws Exception {
        Soql.Result r = Soql.query(org, soql, tooling, false);
        String from = soql.replaceAll("(?is).*?\\bFROM\\s+(\\w+).*", "$1");
        int all;
        synchronized (org) {
            all = org.rows(org.obj(from), false).size();
        }
        // The plan's leading operation is guessed from the WHERE text and its cost is a simple
        // ratio of matched rows to all rows, whereas Salesforce builds plans with its query
        // optimizer and can return several candidate plans.
        boolean indexed = soql.matches("(?is).*\\bWHERE\\s+(\\w+\\.)?(Id|Name|\\w*External\\w*__c)\\s*(=|IN\\b).*");
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("cardinality", r.countOnly ? r.totalSize : r.rows.size());
        plan.put("fields", List.of());
        plan.put("leadingOperationType", indexed ? "Index" : "TableScan");
        plan.put("notes", List.of());
        plan.put("relativeCost", all == 0 ? 0.0 : (indexed ? 0.3 : 1.0) * Math.max(1, r.rows.size()) / Math.max(1, all));
        plan.put("sobjectCardinality", all);
        plan.put("sobjectType", org.obj(from).name);
        ex.json(200, Map.of("plans", List.of(plan)));
    }

    /**
     * Async SOQL: a posted job is Running until the next look at the jobs, which runs it (unless it was
     * cancelled by DELETE): its query's rows become target records, fields and values mapped as asked.
     */
    private void asyncQueries(List<String> r, String m) throws Exception {
        Map<String, Object> job = null;
        synchronized (org) {
            if (m.equals("POST") && r.size() == 1) {
                job = body();
                job.put("jobId", org.newId("08P"));
                job.put("status", "Running");
                job.put("message", "");
                org.asyncQueries.put((String) job.get("jobId"), job);
                ex.json(201, job);
                return;
            }
            if (m.equals("GET")) {
                org.asyncQueries.values().stream().filter(j -> j.get("status").equals("Running")).forEach(this::runAsync);
            }
            job = r.size() > 1 ? org.asyncQueries.get(r.get(1)) : null;
            if (r.size() == 1 && m.equals("GET")) {
                ex.json(200, Map.of("asyncQueries", List.copyOf(org.asyncQueries.values())));
            } else if (job == null) {
                notFound();
            } else if (m.equals("DELETE")) {
                job.replace("status", "Running", "Canceled");
                ex.send(204, null, new byte[0]);
            } else {
                ex.json(200, job);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void runAsync(Map<String, Object> job) {
        Map<String, String> fields = (Map<String, String>) Objects.requireNonNullElse(job.get("targetFieldMap"), Map.of());
        Map<String, String> values = (Map<String, String>) Objects.requireNonNullElse(job.get("targetValueMap"), Map.of());
        String target = (String) job.get("targetObject"), ext = (String) job.get("targetExternalIdField");
        try {
            for (Map<String, Object> row : Soql.query(org, (String) job.get("query"), false, false).rows) {
                Map<String, Object> vals = new LinkedHashMap<>();
                fields.forEach((src, dst) -> {
                    Object v = row;
                    for (String p : src.split("\\.")) {
                        v = v instanceof Map<?, ?> mm ? mm.entrySet().stream().filter(e -> p.equalsIgnoreCase(String.valueOf(e.getKey()))).map(Map.Entry::getValue).findFirst().orElse(null) : null;
                    }
                    vals.put(dst, Org.json(v));
                });
                values.forEach((v, dst) -> vals.put(dst, v.equals("$JOB_ID") ? job.get("jobId") : v));
                Org.Result res = "upsert".equalsIgnoreCase((String) job.get("operation")) ? org.upsert(target, ext, vals, userId) : org.insert(target, vals, userId, false);
                if (!res.ok()) {
                    throw res.errors.get(0);
                }
            }
            job.put("status", "Complete");
        } catch (Err e) {
            job.put("status", "Error");
            job.put("message", e.code + ": " + e.getMessage());
        }
    }

    private void limits() throws Exception {
        Map<String, Object> res = new LinkedHashMap<>();
        int batches = srv.bulk.batchCount();
        synchronized (org) {
            int calls = org.apiCalls.values().stream().mapToInt(Integer::intValue).sum();
            long recs = org.data.values().stream().mapToLong(Map::size).sum();
            // Only ten limits are reported here, each with a fixed Max, and only API calls, bulk
            // batches, metadata calls and data storage lower Remaining. Salesforce reports many
            // more limits, sized by the org's edition. Data storage charges 2 KB per record, which
            // matches how Salesforce counts most records.
            res.put("DailyApiRequests", lim(15000, 15000 - calls));
            res.put("DailyAsyncApexExecutions", lim(250000, 250000));
            res.put("DailyBulkApiBatches", lim(15000, 15000 - batches));
            res.put("DailyBulkV2QueryJobs", lim(10000, 10000));
            res.put("DailyMetadataApiRequests", lim(10000, 10000 - org.apiCalls.getOrDefault("metadata", 0)));
            res.put("DataStorageMB", lim(5, (int) Math.max(0, 5 - recs * 2 / 1024)));
            res.put("FileStorageMB", lim(20, 20));
            res.put("HourlyPublishedPlatformEvents", lim(50000, 50000));
            res.put("MassEmail", lim(10, 10));
            res.put("SingleEmail", lim(15, 15));
        }
        ex.json(200, res);
    }

    private static Map<String, Object> lim(int max, int remaining) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Max", max);
        m.put("Remaining", remaining);
        return m;
    }

    private void recordCount() throws Exception {
        String only = ex.params.get("sObjects");
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (org) {
            for (Obj o : org.objects.values()) {
                if (o.virtual == null && o.data && (only == null || Arrays.stream(only.split(",")).anyMatch(n -> n.trim().equalsIgnoreCase(o.name)))) {
                    int n = org.rows(o, false).size();
                    if (n > 0 || only != null) {
                        out.add(Map.of("count", n, "name", o.name));
                    }
                }
            }
        }
        ex.json(200, Map.of("sObjects", out));
    }
}
