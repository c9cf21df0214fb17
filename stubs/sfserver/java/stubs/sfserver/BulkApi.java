// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class answers
// the Bulk API 1.0 (/services/async/<v>/job...) that WSC's BulkConnection and the program's dataloads use:
// jobs (XML job info), CSV batches (or zipped CSV with attachments), insert/update/upsert/delete/hardDelete
// and query/queryAll (with PK chunking), batch results as CSV. Batches are processed when they arrive, so a
// poll finds them Completed (or Failed, with the reason).
package stubs.sfserver;

import stubs.sfserver.Org.Err;
import stubs.sfserver.Org.Obj;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BulkApi {

    private static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";

    private static final class Job {
        String id, operation, object, extField, concurrency = "Parallel", contentType = "CSV", state = "Open", createdBy, version;
        Instant created = Instant.now(), modified = Instant.now();
        int chunkSize;
        final List<Batch> batches = new ArrayList<>();
    }

    private static final class Batch {
        String id, state = "Queued", message;
        Instant created = Instant.now(), modified = Instant.now();
        byte[] request;
        int processed, failed;
        String resultCsv;
        final LinkedHashMap<String, String> results = new LinkedHashMap<>();
    }

    private final SfServer srv;
    private final Map<String, Job> jobs = new LinkedHashMap<>();

    BulkApi(SfServer srv) {
        this.srv = srv;
    }

    synchronized int batchCount() {
        return jobs.values().stream().mapToInt(j -> j.batches.size()).sum();
    }

    void handle(SfServer.Ex ex) throws Exception {
        String user = srv.user(ex.header("X-SFDC-Session"));
        if (user == null) {
            fail(ex, 401, "InvalidSessionId", "Invalid session id");
            return;
        }
        String[] seg = Arrays.stream(ex.path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        // services async <v> job [id [batch [bid [request|result [rid]]]]]
        synchronized (this) {
            try {
                if (seg.length == 4 && ex.method.equals("POST")) {
                    Job j = new Job();
                    org.w3c.dom.Element e = Xml.parse(ex.body);
                    j.id = srv.org.newId("750");
                    j.operation = Xml.text(e, "operation");
                    j.object = srv.org.obj(Xml.text(e, "object")).name;
                    j.extField = Xml.text(e, "externalIdFieldName");
                    j.concurrency = Objects.requireNonNullElse(Xml.text(e, "concurrencyMode"), "Parallel");
                    j.contentType = Objects.requireNonNullElse(Xml.text(e, "contentType"), "CSV");
                    j.createdBy = user;
                    j.version = seg[2];
                    String pk = ex.header("Sforce-Enable-PKChunking");
                    if (pk != null && !pk.equalsIgnoreCase("false")) {
                        // The requested chunkSize is used as given, with no upper limit; a real
                        // org caps PK chunking at 250,000 records per chunk and rejects larger
                        // values.
                        j.chunkSize = pk.matches("(?i).*chunkSize=\\d+.*") ? Integer.parseInt(pk.replaceAll("(?i).*chunkSize=(\\d+).*", "$1")) : 100000;
                    }
                    if (j.operation == null || !j.operation.matches("insert|update|upsert|delete|hardDelete|query|queryAll")) {
                        fail(ex, 400, "InvalidJob", "Invalid operation: " + j.operation);
                        return;
                    }
                    jobs.put(j.id, j);
                    xml(ex, 201, jobXml(j));
                    return;
                }
                Job j = seg.length > 4 ? jobs.get(seg[4]) : null;
                if (j == null) {
                    fail(ex, 400, "InvalidJob", "Unable to find job id: " + (seg.length > 4 ? seg[4] : ""));
                    return;
                }
                if (seg.length == 5) {
                    if (ex.method.equals("POST")) {
                        String state = Xml.text(Xml.parse(ex.body), "state");
                        if ("Closed".equals(state) || "Aborted".equals(state)) {
                            j.state = state;
                            j.modified = Instant.now();
                        }
                    }
                    xml(ex, 200, jobXml(j));
                } else if (seg.length == 6 && ex.method.equals("POST")) {
                    if (!j.state.equals("Open")) {
                        fail(ex, 400, "InvalidJobState", "Job not open");
                        return;
                    }
                    Batch b = new Batch();
                    b.id = srv.org.newId("751");
                    b.request = ex.body;
                    j.batches.add(b);
                    process(j, b, user);
                    xml(ex, 201, batchXml(j, b));
                } else if (seg.length == 6) {
                    StringBuilder sb = new StringBuilder("<batchInfoList xmlns=\"" + NS + "\">");
                    j.batches.forEach(b -> sb.append(batchXml(j, b).replace(" xmlns=\"" + NS + "\"", "")));
                    xml(ex, 200, sb.append("</batchInfoList>").toString());
                } else {
                    Batch b = j.batches.stream().filter(x -> x.id.equals(seg[6])).findFirst().orElse(null);
                    if (b == null) {
                        fail(ex, 400, "InvalidBatch", "Unable to find batch for id: " + seg[6]);
                    } else if (seg.length == 7) {
                        xml(ex, 200, batchXml(j, b));
                    } else if (seg[7].equals("request")) {
                        ex.send(200, j.operation.startsWith("query") ? "text/plain" : "text/csv", b.request);
                    } else if (!b.state.equals("Completed")) {
                        fail(ex, 400, "InvalidBatch", "Batch not completed");
                    } else if (!j.operation.startsWith("query")) {
                        ex.send(200, "text/csv;charset=UTF-8", b.resultCsv);
                    } else if (seg.length == 8) {
                        StringBuilder sb = new StringBuilder("<result-list xmlns=\"" + NS + "\">");
                        b.results.keySet().forEach(r -> sb.append("<result>").append(r).append("</result>"));
                        xml(ex, 200, sb.append("</result-list>").toString());
                    } else if (b.results.containsKey(seg[8])) {
                        ex.send(200, "text/csv;charset=UTF-8", b.results.get(seg[8]));
                    } else {
                        fail(ex, 400, "InvalidBatch", "Unable to find result for id: " + seg[8]);
                    }
                }
            } catch (Err e) {
                fail(ex, 400, e.code.equals("INVALID_TYPE") ? "InvalidEntity" : "InvalidBatch", e.getMessage());
            }
        }
    }

    private void process(Job j, Batch b, String user) {
        try {
            if (j.operation.startsWith("query")) {
                query(j, b);
            } else {
                dml(j, b, user);
            }
            b.state = b.state.equals("Queued") ? "Completed" : b.state;
        } catch (Err e) {
            b.state = "Failed";
            b.message = e.code + " : " + e.getMessage().trim();
        } catch (Exception e) {
            b.state = "Failed";
            b.message = "InvalidBatch : " + e.getMessage();
        }
        b.modified = Instant.now();
    }

    @SuppressWarnings("unchecked")
    private void query(Job j, Batch b) {
        String soql = new String(b.request, StandardCharsets.UTF_8);
        Soql.Result r = Soql.query(srv.org, soql, false, j.operation.equals("queryAll"));
        if (r.rows.stream().anyMatch(row -> row.values().stream().anyMatch(v -> v instanceof Soql.Sub))) {
            throw new Err("InvalidBatch", "Failed to process query: FUNCTIONALITY_NOT_ENABLED: Foreign Key Relationship not supported in Bulk Query");
        }
        if (!r.rows.isEmpty() && "AggregateResult".equals(((Map<String, Object>) r.rows.get(0).get("attributes")).get("type")) || r.countOnly) {
            throw new Err("InvalidBatch", "Failed to process query: FUNCTIONALITY_NOT_ENABLED: Aggregate Relationships not supported in Bulk Query");
        }
        List<String> cols = new ArrayList<>();
        for (String c : soql.replaceAll("(?is)^\\s*SELECT\\s+(.*?)\\s+FROM\\s.*$", "$1").split(",")) {
            cols.add(c.trim());
        }
        if (j.chunkSize > 0 && j.batches.size() == 1) {
            // PK chunking: the original batch is not processed; one batch per Id range does the work
            b.state = "NotProcessed";
            List<Map<String, Object>> sorted = new ArrayList<>(r.rows);
            sorted.sort(Comparator.comparing(row -> String.valueOf(((Map<String, Object>) row.get("attributes")).get("url"))));
            for (int i = 0; i < Math.max(1, sorted.size()); i += j.chunkSize) {
                Batch c = new Batch();
                c.id = srv.org.newId("751");
                c.request = b.request;
                c.state = "Completed";
                List<Map<String, Object>> slice = sorted.subList(Math.min(i, sorted.size()), Math.min(sorted.size(), i + j.chunkSize));
                c.results.put(srv.org.newId("752"), csv(cols, slice));
                c.processed = slice.size();
                j.batches.add(c);
            }
            return;
        }
        b.results.put(srv.org.newId("752"), csv(cols, r.rows));
        b.processed = r.rows.size();
    }

    @SuppressWarnings("unchecked")
    private static String csv(List<String> cols, List<Map<String, Object>> rows) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.join(",", cols.stream().map(BulkApi::q).toList())).append('\n');
        for (Map<String, Object> row : rows) {
            List<String> vals = new ArrayList<>();
            for (String c : cols) {
                Object at = row;
                for (String seg : c.split("\\.")) {
                    Object next = null;
                    if (at instanceof Map) {
                        for (Map.Entry<String, Object> e : ((Map<String, Object>) at).entrySet()) {
                            if (e.getKey().equalsIgnoreCase(seg)) {
                                next = e.getValue();
                            }
                        }
                    }
                    at = next;
                }
                vals.add(q(at == null ? "" : Org.text(at)));
            }
            sb.append(String.join(",", vals)).append('\n');
        }
        return sb.toString();
    }

    private static String q(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    private void dml(Job j, Batch b, String user) throws Exception {
        byte[] data = b.request;
        Map<String, byte[]> attachments = new HashMap<>();
        if (j.contentType.startsWith("ZIP")) {
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(b.request))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    attachments.put(e.getName(), z.readAllBytes());
                }
            }
            data = attachments.get("request.txt");
            if (data == null) {
                throw new Err("InvalidBatch", "request.txt not found in the zip file");
            }
        }
        List<List<String>> rows = parseCsv(new String(data, StandardCharsets.UTF_8));
        if (rows.isEmpty()) {
            throw new Err("InvalidBatch", "Records not found");
        }
        List<String> header = rows.get(0);
        StringBuilder out = new StringBuilder("\"Id\",\"Success\",\"Created\",\"Error\"\n");
        Org org = srv.org;
        Obj o = org.obj(j.object);
        for (List<String> row : rows.subList(1, rows.size())) {
            Map<String, Object> vals = new LinkedHashMap<>();
            Org.Result res;
            try {
                for (int i = 0; i < header.size() && i < row.size(); i++) {
                    String h = header.get(i).trim(), v = row.get(i);
                    Object val = v.equals("#N/A") ? null : v.startsWith("#") && attachments.containsKey(v.substring(1)) ? Base64.getEncoder().encodeToString(attachments.get(v.substring(1))) : v;
                    if (h.contains(".")) {
                        // relationship column "Account.External_Id__c" (or "Owner:User.Ext__c")
                        String rel = h.substring(0, h.indexOf('.')).replaceAll(":.*", ""), key = h.substring(h.indexOf('.') + 1);
                        Org.Field ref = o.fields.values().stream().filter(f -> rel.equalsIgnoreCase(f.relationshipName)).findFirst()
                                .orElseThrow(() -> new Err("INVALID_FIELD", "No such relation '" + rel + "' on entity '" + o.name + "'"));
                        String target = h.contains(":") ? h.substring(h.indexOf(':') + 1, h.indexOf('.')) : ref.referenceTo.get(0);
                        if (val == null || v.isEmpty()) {
                            vals.put(ref.name, null);
                            continue;
                        }
                        List<Map<String, Object>> m = Soql.query(org, "SELECT Id FROM " + target + " WHERE " + key + " = '" + v.replace("'", "\\'") + "'", false, false).rows;
                        if (m.size() != 1) {
                            throw new Err("INVALID_FIELD", "Foreign key external ID: " + v + " not found for field " + key + " in entity " + target);
                        }
                        String url = (String) ((Map<?, ?>) m.get(0).get("attributes")).get("url");
                        vals.put(ref.name, url.substring(url.lastIndexOf('/') + 1));
                    } else {
                        vals.put(h, val);
                    }
                }
                String id = vals.keySet().stream().filter(k -> k.equalsIgnoreCase("Id")).map(k -> (String) vals.get(k)).findFirst().orElse(null);
                res = switch (j.operation) {
                    case "insert" -> org.insert(o.name, vals, j.createdBy, false);
                    case "update" -> {
                        vals.keySet().removeIf(k -> k.equalsIgnoreCase("Id"));
                        yield id == null ? error(new Err("MISSING_ARGUMENT", "Id not specified in an update call")) : org.update(o.name, id, vals, null, j.createdBy, false);
                    }
                    case "upsert" -> org.upsert(o.name, j.extField, vals, j.createdBy);
                    default -> {
                        Org.Result d = id == null ? error(new Err("MISSING_ARGUMENT", "Id not specified in a delete call")) : org.delete(id, false);
                        // No Bulk API Hard Delete permission is checked here, unlike a real org,
                        // which refuses hardDelete jobs from users who lack it; a deleted row is
                        // purged at once.
                        yield j.operation.equals("hardDelete") && d.ok() ? org.purge(id) : d;
                    }
                };
            } catch (Err e) {
                res = error(e);
            }
            b.processed++;
            if (!res.ok()) {
                b.failed++;
                Err e = res.errors.get(0);
                out.append(q("")).append(',').append(q("false")).append(',').append(q("false")).append(',')
                        .append(q(e.code + ":" + e.getMessage() + ":" + String.join(",", e.fields) + " --")).append('\n');
            } else {
                out.append(q(res.id)).append(',').append(q("true")).append(',').append(q(String.valueOf(res.created))).append(',').append(q("")).append('\n');
            }
        }
        b.resultCsv = out.toString();
    }

    private static Org.Result error(Err e) {
        Org.Result r = new Org.Result();
        r.errors.add(e);
        return r;
    }

    static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false, any = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                any = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
                any = true;
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                if (any || cell.length() > 0) {
                    row.add(cell.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                cell.setLength(0);
                any = false;
            } else {
                cell.append(c);
                any = true;
            }
        }
        if (any || cell.length() > 0) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    private static String el(String n, Object v) {
        return v == null ? "" : "<" + n + ">" + Xml.esc(String.valueOf(v)) + "</" + n + ">";
    }

    /**
     * The processing-time fields and numberRetries are always 0 here, whereas a real org reports
     * the time it spent and any retries.
     */
    private String jobXml(Job j) {
        int queued = 0, progress = 0, done = 0, failed = 0, processed = 0, recFailed = 0;
        for (Batch b : j.batches) {
            switch (b.state) {
                case "Queued" -> queued++;
                case "InProgress" -> progress++;
                case "Completed", "NotProcessed" -> done++;
                default -> failed++;
            }
            processed += b.processed;
            recFailed += b.failed;
        }
        return "<jobInfo xmlns=\"" + NS + "\">" + el("id", j.id) + el("operation", j.operation) + el("object", j.object) + el("createdById", j.createdBy)
                + el("createdDate", Org.SOAP_DT.format(j.created)) + el("systemModstamp", Org.SOAP_DT.format(j.modified)) + el("state", j.state)
                + el("externalIdFieldName", j.extField) + el("concurrencyMode", j.concurrency) + el("contentType", j.contentType) + el("numberBatchesQueued", queued)
                + el("numberBatchesInProgress", progress) + el("numberBatchesCompleted", done) + el("numberBatchesFailed", failed)
                + el("numberBatchesTotal", j.batches.size()) + el("numberRecordsProcessed", processed) + el("numberRetries", 0)
                + el("apiVersion", j.version) + el("numberRecordsFailed", recFailed)
                + el("totalProcessingTime", 0) + el("apiActiveProcessingTime", 0) + el("apexProcessingTime", 0) + "</jobInfo>";
    }

    private static String batchXml(Job j, Batch b) {
        return "<batchInfo xmlns=\"" + NS + "\">" + el("id", b.id) + el("jobId", j.id) + el("state", b.state) + el("stateMessage", b.message)
                + el("createdDate", Org.SOAP_DT.format(b.created)) + el("systemModstamp", Org.SOAP_DT.format(b.modified))
                + el("numberRecordsProcessed", b.processed) + el("numberRecordsFailed", b.failed) + el("totalProcessingTime", 0)
                + el("apiActiveProcessingTime", 0) + el("apexProcessingTime", 0) + "</batchInfo>";
    }

    private static void xml(SfServer.Ex ex, int status, String body) throws Exception {
        ex.send(status, "application/xml;charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    private static void fail(SfServer.Ex ex, int status, String code, String msg) throws Exception {
        xml(ex, status, "<error xmlns=\"" + NS + "\"><exceptionCode>" + code + "</exceptionCode><exceptionMessage>" + Xml.esc(msg) + "</exceptionMessage></error>");
    }
}
