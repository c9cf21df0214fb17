// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class is the
// server: an HTTPS server (JDK HttpsServer) that answers for login.salesforce.com, test.salesforce.com, the
// org's instance host and the OAuth proxy host, and routes to the API fronts: partner/tooling/apex/metadata
// SOAP (/services/Soap/u|T|s|m), REST (/services/data), Bulk (/services/async), OAuth (/services/oauth2,
// /id/...) and the few web pages the program reads (frontdoor.jsp, traceDownload.apexp). It keeps the
// sessions, query cursors, async metadata results and bulk jobs; the org itself is an Org seeded from
// org.json. Start it with main (port, default 443) or in-process with start(port)/stop().
package stubs.sfserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Boots one in-memory org server at a time. start shuts down any running instance, runs setup.sh
 * from the seed's folder when the certificate directory has no server.p12, loads the org from the
 * seed, and serves HTTPS on the loopback address only, using eight pool threads. Every request
 * first becomes an Ex, which reads the query string and the body (gunzipped when sent gzip).
 * handle then routes it by path prefix. Any throwable ends the exchange with an empty 500. The
 * token maps are concurrent, while reads of org run under a lock on org. The static methods act
 * only on the instance held in current.
 */
public final class SfServer {

    static final String API = "64.0";
    static final ObjectMapper JSON = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private static SfServer current;

    final Org org;
    final int port;
    /** session id / access token → user id. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** query locator → remaining rows. */
    final Map<String, List<Map<String, Object>>> cursors = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> asyncResults = new ConcurrentHashMap<>();
    final Map<String, byte[]> validatedZips = new ConcurrentHashMap<>();
    final List<String> apexRequests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    final BulkApi bulk = new BulkApi(this);
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private ExecutorService pool;

    private SfServer(Org org, int port) {
        this.org = org;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Salesforce org stand-in on https://" + current.org.instanceHost + ":" + current.port + " (seed "
                + seedFile() + ", certificates in " + certDir() + ")");
    }

    /** Starts the stand-in on that port with a fresh org from the seed; certificates are made when missing. */
    public static synchronized void start(int port) throws Exception {
        stop();
        File seed = seedFile();
        File dir = certDir();
        if (!new File(dir, "server.p12").exists()) {
            Process p = new ProcessBuilder("bash", new File(seed.getParentFile(), "setup.sh").getPath(), dir.getPath()).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("setup.sh failed for " + dir);
            }
        }
        SfServer s = new SfServer(Org.load(seed), port);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.pool = Executors.newFixedThreadPool(8);
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        current = s;
    }

    public static synchronized void stop() {
        if (current != null) {
            current.server.stop(0);
            current.pool.shutdownNow();
            current = null;
        }
    }

    /** Anonymous Apex bodies received so far (the stand-in records them; it does not run Apex). */
    public static List<String> apexRequests() {
        return current == null ? List.of() : new ArrayList<>(current.apexRequests);
    }

    private static File seedFile() {
        return new File(System.getProperty("sfserver.seed", "stubs/sfserver/org.json")).getAbsoluteFile();
    }

    private static File certDir() {
        return new File(System.getProperty("sfserver.certDir", "/tmp/sfserver"));
    }

    // ---------------------------------------------------------------- exchange helpers

    /** One request: decoded body, query parameters, and the answer. */
    static final class Ex {
        final HttpExchange x;
        final String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] body;

        Ex(HttpExchange x) throws Exception {
            this.x = x;
            method = x.getRequestMethod();
            path = x.getRequestURI().getRawPath();
            parseForm(x.getRequestURI().getRawQuery(), params);
            body = x.getRequestBody().readAllBytes();
            if (body.length > 0 && "gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
        }

        String header(String name) {
            return x.getRequestHeaders().getFirst(name);
        }

        String body() {
            return new String(body, StandardCharsets.UTF_8);
        }

        void send(int status, String type, byte[] out) throws Exception {
            String enc = header("Accept-Encoding");
            boolean gz = enc != null && enc.contains("gzip") && out.length > 512;
            if (gz) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (GZIPOutputStream g = new GZIPOutputStream(bos)) {
                    g.write(out);
                }
                out = bos.toByteArray();
                x.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            if (type != null) {
                x.getResponseHeaders().set("Content-Type", type);
            }
            x.sendResponseHeaders(status, status == 204 || status == 304 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) {
                if (status != 204 && status != 304) {
                    os.write(out);
                }
            }
        }

        void send(int status, String type, String out) throws Exception {
            send(status, type, out.getBytes(StandardCharsets.UTF_8));
        }

        void json(int status, Object o) throws Exception {
            send(status, "application/json;charset=UTF-8", JSON.writeValueAsBytes(o));
        }

        void redirect(String to) throws Exception {
            x.getResponseHeaders().set("Location", to);
            send(302, "text/html", "<html><body>Redirecting to <a href=\"" + Xml.esc(to) + "\">" + Xml.esc(to) + "</a></body></html>");
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            into.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** The org's instance URL (with the port when not 443). */
    String base() {
        return "https://" + org.instanceHost + (port == 443 ? "" : ":" + port);
    }

    String newSession(String userId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = org.orgId.substring(0, 15) + "!AQ" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        sessions.put(token, userId);
        return token;
    }

    /** The user of a session id, or null. */
    String user(String sid) {
        return sid == null ? null : sessions.get(sid.trim());
    }

    /** The active user with that username and password, or null. */
    Map<String, Object> authenticate(String username, String password) {
        synchronized (org) {
            for (Map<String, Object> u : org.rows(org.obj("User"), false)) {
                if (String.valueOf(u.get("Username")).equalsIgnoreCase(username) && Boolean.TRUE.equals(u.get("IsActive"))
                        && password != null && password.equals(org.passwords.get(((String) u.get("Username")).toLowerCase()))) {
                    return u;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange x) {
        try {
            Ex ex = new Ex(x);
            String p = ex.path;
            if (p.startsWith("/services/Soap/")) {
                new SoapApi(this, ex).handle();
            } else if (p.startsWith("/services/data")) {
                new RestApi(this, ex).handle();
            } else if (p.startsWith("/services/async/")) {
                bulk.handle(ex);
            } else if (p.startsWith("/services/oauth2/") || p.startsWith("/id/")) {
                oauth(ex);
            } else {
                web(ex);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                x.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            x.close();
        }
    }

    // ---------------------------------------------------------------- OAuth

    private void oauth(Ex ex) throws Exception {
        String p = ex.path;
        if (p.equals("/services/oauth2/authorize")) {
            Map<String, String> f = new LinkedHashMap<>(ex.params);
            parseForm(ex.body(), f);
            Map<String, Object> u = null;
            if (f.containsKey("password")) {
                u = authenticate(f.get("username"), f.get("password"));
            } else if (f.get("login_hint") != null) {
                // as if that user were already logged in to the org in the browser: approve at once
                synchronized (org) {
                    u = org.rows(org.obj("User"), false).stream().filter(x -> f.get("login_hint").equalsIgnoreCase((String) x.get("Username"))
                            && Boolean.TRUE.equals(x.get("IsActive"))).findFirst().orElse(null);
                }
            }
            if (u == null && f.get("redirect_uri") == null) {
                ex.send(400, "text/plain", "error=invalid_request: redirect_uri missing");
            } else if (u == null) {
                StringBuilder hidden = new StringBuilder();
                f.forEach((k, v) -> {
                    if (!k.equals("password") && !k.equals("username")) {
                        hidden.append("<input type=\"hidden\" name=\"").append(Xml.esc(k)).append("\" value=\"").append(Xml.esc(v)).append("\"/>");
                    }
                });
                ex.send(200, "text/html;charset=UTF-8", "<html><body><h3>Log in to " + Xml.esc(org.orgName) + " (stand-in org)</h3>"
                        + (f.containsKey("password") ? "<p style=\"color:red\">Invalid username or password.</p>" : "")
                        + "<form method=\"post\" action=\"/services/oauth2/authorize\">" + hidden
                        + "Username <input name=\"username\" value=\"" + Xml.esc(f.getOrDefault("login_hint", "")) + "\"/><br/>"
                        + "Password <input type=\"password\" name=\"password\"/><br/><input type=\"submit\" value=\"Log In\"/></form></body></html>");
            } else {
                String code = "aPrx" + UUID.randomUUID().toString().replace("-", "");
                codes.put(code, new String[] { (String) u.get("Id"), f.get("redirect_uri"), f.get("code_challenge") });
                String to = f.get("redirect_uri") + (f.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                        + (f.get("state") == null ? "" : "&state=" + URLEncoder.encode(f.get("state"), StandardCharsets.UTF_8));
                ex.redirect(to);
            }
        } else if (p.equals("/services/oauth2/token") && ex.method.equals("POST")) {
            Map<String, String> f = new LinkedHashMap<>();
            parseForm(ex.body(), f);
            String userId = null, refresh = null;
            switch (String.valueOf(f.get("grant_type"))) {
                case "password" -> {
                    // The password grant here checks only the username and password against
                    // org.passwords. Salesforce also requires client_id and client_secret for this
                    // grant, and neither is read here.
                    Map<String, Object> u = authenticate(f.get("username"), f.get("password"));
                    userId = u == null ? null : (String) u.get("Id");
                }
                case "authorization_code" -> {
                    String[] c = codes.remove(String.valueOf(f.get("code")));
                    // Only redirect_uri and the PKCE challenge are compared, and each check is
                    // skipped when the stored value is null. Salesforce also requires the
                    // client_id (and the secret for a confidential app) when a code is redeemed,
                    // and neither is checked here.
                    if (c != null && (c[1] == null || c[1].equals(f.get("redirect_uri"))) && (c[2] == null || c[2].equals(challenge(f.get("code_verifier"))))) {
                        userId = c[0];
                        refresh = "5Aep" + UUID.randomUUID().toString().replace("-", "");
                        refreshTokens.put(refresh, userId);
                    }
                }
                case "refresh_token" -> userId = refreshTokens.get(String.valueOf(f.get("refresh_token")));
                default -> {
                    ex.json(400, Map.of("error", "unsupported_grant_type", "error_description", "grant type not supported"));
                    return;
                }
            }
            if (userId == null) {
                ex.json(400, Map.of("error", "invalid_grant", "error_description", "authentication failure"));
                return;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("access_token", newSession(userId));
            if (refresh != null) {
                r.put("refresh_token", refresh);
            }
            // Salesforce builds this value as an HMAC-SHA256 over id and issued_at, keyed with the
            // consumer secret. Here it is a plain SHA-256 of the user id, so a client that checks
            // it with its secret will not get a match.
            r.put("signature", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8))));
            r.put("scope", "api web refresh_token");
            r.put("instance_url", base());
            r.put("id", idUrl(userId));
            r.put("token_type", "Bearer");
            r.put("issued_at", String.valueOf(System.currentTimeMillis()));
            ex.json(200, r);
        } else if (p.equals("/services/oauth2/userinfo") || p.startsWith("/id/")) {
            String auth = ex.header("Authorization");
            String userId = user(auth == null ? ex.params.get("oauth_token") : auth.replaceFirst("^(Bearer|OAuth)\\s+", ""));
            if (userId == null) {
                ex.send(403, "text/plain", "Bad_OAuth_Token");
                return;
            }
            ex.json(200, identity(userId, p.startsWith("/id/")));
        } else if (p.equals("/services/oauth2/revoke")) {
            Map<String, String> f = new LinkedHashMap<>(ex.params);
            parseForm(ex.body(), f);
            sessions.remove(String.valueOf(f.get("token")));
            refreshTokens.remove(String.valueOf(f.get("token")));
            ex.send(200, "text/plain", "");
        } else {
            ex.json(404, Map.of("error", "not_found", "error_description", "unknown OAuth endpoint " + p));
        }
    }

    private static String challenge(String verifier) throws Exception {
        if (verifier == null) {
            return null;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private String idUrl(String userId) {
        return "https://login.salesforce.com/id/" + org.orgId + "/" + userId;
    }

    private Map<String, Object> identity(String userId, boolean idFormat) {
        Map<String, Object> u;
        synchronized (org) {
            u = org.user(userId);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        String tz = String.valueOf(u.getOrDefault("TimeZoneSidKey", "GMT"));
        if (idFormat) {
            r.put("id", idUrl(userId));
            r.put("asserted_user", true);
            r.put("user_id", userId);
            r.put("organization_id", org.orgId);
            r.put("username", u.get("Username"));
            r.put("nick_name", u.get("CommunityNickname"));
            r.put("display_name", u.get("Name"));
            r.put("email", u.get("Email"));
            r.put("email_verified", true);
            r.put("first_name", u.get("FirstName"));
            r.put("last_name", u.get("LastName"));
            r.put("timezone", tz);
            r.put("active", u.get("IsActive"));
            r.put("user_type", u.getOrDefault("UserType", "Standard"));
            r.put("language", u.getOrDefault("LanguageLocaleKey", "en_US"));
            r.put("locale", u.getOrDefault("LocaleSidKey", "en_US"));
            r.put("utcOffset", ZoneId.of(tz).getRules().getOffset(Instant.now()).getTotalSeconds() * 1000);
            r.put("last_modified_date", Org.REST_DT.format((Instant) u.get("LastModifiedDate")));
            Map<String, Object> urls = new LinkedHashMap<>();
            String b = base(), o15 = org.orgId.substring(0, 15);
            urls.put("enterprise", b + "/services/Soap/c/{version}/" + o15);
            urls.put("metadata", b + "/services/Soap/m/{version}/" + o15);
            urls.put("partner", b + "/services/Soap/u/{version}/" + o15);
            urls.put("rest", b + "/services/data/v{version}/");
            urls.put("sobjects", b + "/services/data/v{version}/sobjects/");
            urls.put("search", b + "/services/data/v{version}/search/");
            urls.put("query", b + "/services/data/v{version}/query/");
            urls.put("recent", b + "/services/data/v{version}/recent/");
            urls.put("tooling_soap", b + "/services/Soap/T/{version}/" + o15);
            urls.put("tooling_rest", b + "/services/data/v{version}/tooling/");
            urls.put("profile", b + "/" + userId);
            urls.put("custom_domain", b);
            r.put("urls", urls);
            r.put("is_app_installed", true);
        } else {
            r.put("sub", idUrl(userId));
            r.put("user_id", userId);
            r.put("organization_id", org.orgId);
            r.put("preferred_username", u.get("Username"));
            r.put("nickname", u.get("CommunityNickname"));
            r.put("name", u.get("Name"));
            r.put("email", u.get("Email"));
            r.put("email_verified", true);
            r.put("given_name", u.get("FirstName"));
            r.put("family_name", u.get("LastName"));
            r.put("zoneinfo", tz);
            r.put("active", u.get("IsActive"));
            r.put("user_type", "STANDARD");
            r.put("language", u.getOrDefault("LanguageLocaleKey", "en_US"));
            r.put("locale", u.getOrDefault("LocaleSidKey", "en_US"));
            r.put("utcOffset", ZoneId.of(tz).getRules().getOffset(Instant.now()).getTotalSeconds() * 1000);
            r.put("updated_at", Org.REST_DT.format((Instant) u.get("LastModifiedDate")));
        }
        return r;
    }

    // ---------------------------------------------------------------- web pages

    private void web(Ex ex) throws Exception {
        String cookie = ex.header("Cookie");
        String sid = cookie == null ? null : Arrays.stream(cookie.split(";\\s*")).filter(c -> c.startsWith("sid=")).map(c -> c.substring(4)).findFirst().orElse(null);
        if (ex.path.equals("/secur/frontdoor.jsp")) {
            String s = ex.params.get("sid");
            if (user(s) == null) {
                ex.redirect(base() + "/?ec=302");
                return;
            }
            ex.x.getResponseHeaders().add("Set-Cookie", "sid=" + s + "; Path=/; Secure");
            ex.redirect(base() + ex.params.getOrDefault("retURL", "/"));
            return;
        }
        if (user(sid) == null) {
            ex.send(200, "text/html", "<html><head><script>window.location.href ='" + base() + "?ec=302';</script></head><body>Session required</body></html>");
            return;
        }
        if (ex.path.equals("/_ui/core/email/logs/EmailLogSearchOverview")) {
            // setup's email log page: pending requests, then the ready log files
            StringBuilder sb = new StringBuilder("<html><body><div class=\"listRelatedObject\"><table class=\"list\"><tr><th>Request Description</th></tr>"
                    + "<tr><td>No email logs requested</td></tr></table></div><div class=\"listRelatedObject\"><table class=\"list\"><tr><th>Request Description</th>"
                    + "<th>Action</th><th>File</th><th>Size</th><th>Records</th><th>Requested By</th><th>Requested Date</th></tr>");
            synchronized (org) {
                for (Map<String, Object> log : org.emailLogs) {
                    String csv = (String) log.get("csv");
                    sb.append("<tr><th>").append(Xml.esc((String) log.get("description"))).append("</th><td><a href=\"/servlet/servlet.FileDownload?file=")
                            .append(log.get("Id")).append("\">Download</a></td><td>1</td><td>").append(emailLogZip(csv).length).append(" bytes</td><td>")
                            .append(csv.split("\n").length - 1).append("</td><td>").append(Xml.esc((String) log.get("requestedBy"))).append("</td><td>")
                            .append(log.get("requestedAt")).append("</td></tr>");
                }
            }
            ex.send(200, "text/html;charset=UTF-8", sb.append("</table></div></body></html>").toString());
            return;
        }
        if (ex.path.equals("/servlet/servlet.FileDownload")) {
            String csv;
            synchronized (org) {
                csv = org.emailLogs.stream().filter(l -> l.get("Id").equals(Org.to18(ex.params.getOrDefault("file", "")))).map(l -> (String) l.get("csv")).findFirst().orElse(null);
            }
            if (csv == null) {
                ex.send(404, "text/html", "<html><body>The file you requested does not exist.</body></html>");
            } else {
                ex.send(200, "application/zip", emailLogZip(csv));
            }
            return;
        }
        if (ex.path.equals("/apexdebug/traceDownload.apexp")) {
            String body;
            synchronized (org) {
                body = org.apexLogBodies.get(Org.to18(ex.params.getOrDefault("id", "")));
            }
            if (body == null) {
                ex.send(404, "text/html", "<html><body>Data Not Available: the log you requested does not exist.</body></html>");
            } else {
                ex.send(200, "text/plain;charset=UTF-8", body);
            }
            return;
        }
        ex.send(200, "text/html;charset=UTF-8", "<html><head><title>" + Xml.esc(org.orgName) + "</title></head><body><h3>" + Xml.esc(org.orgName)
                + " (Salesforce org stand-in)</h3><p>Page " + Xml.esc(ex.path) + " is not rendered by the stand-in.</p></body></html>");
    }

    /** An email log file as setup hands it out: a zip with the log's csv. */
    private static byte[] emailLogZip(String csv) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(bos)) {
            zos.putNextEntry(new java.util.zip.ZipEntry("emaillog.csv"));
            zos.write(csv.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        return bos.toByteArray();
    }
}
