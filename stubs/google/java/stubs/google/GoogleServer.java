// A stand-in for Google, in memory, for running the program's Google data account jobs here. This class is the
// server and the sign-in: an HTTPS server (JDK HttpsServer) on 127.0.0.2 answering for accounts.google.com,
// oauth2.googleapis.com, www.googleapis.com, openidconnect.googleapis.com and sheets.googleapis.com. It serves
// Google's OAuth 2.0 for installed apps: the authorization page (/o/oauth2/auth, /o/oauth2/v2/auth; posting it
// with an email signs that account in and redirects to the app's redirect_uri with a code), the token endpoint
// (authorization_code and refresh_token grants, any client), the userinfo endpoints; it checks the bearer
// tokens it issued for Sheets v4 (Sheets) and Drive v3 (Drive) and answers others with 401 as Google does.
// Start it with main (port, default 443; certificates from -Dgoogle.certDir, made by setup.sh).
package stubs.google;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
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
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Serves Google sign-in, tokens, userinfo and the API routes from memory, so accounts, codes and
 * tokens last only while the process runs. It checks no password, client secret or client
 * registration, whereas Google authenticates both the user and the client.
 */
public final class GoogleServer {

    static final ObjectMapper JSON = new ObjectMapper();
    static final long TOKEN_SECONDS = 3599;

    /** An issued access token: the account, its scopes and when it expires. */
    record Token(String email, Set<String> scopes, long expiresAt) {
    }

    /** An issued code or refresh token: the account, the client, the scopes, the redirect uri and whether offline. */
    record Grant(String email, String clientId, Set<String> scopes, String redirectUri, boolean offline) {
    }

    /** Accounts that signed in, by email: sub, email, name. */
    final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Sheets sheets = new Sheets(this);
    private final Drive drive = new Drive(sheets);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File dir = new File(System.getProperty("google.certDir", "/tmp/sfserver"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        GoogleServer google = new GoogleServer();
        server.createContext("/", google::handle);
        server.start();
        System.out.println("Google stand-in on https://127.0.0.2:" + port + " (certificates in " + dir + ")");
    }

    // ---------------------------------------------------------------- one request

    /** One request: host, raw path, query parameters, the body (gunzipped) and the answer. */
    static final class Call {
        final HttpExchange x;
        final String method, host, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;

        Call(HttpExchange x) throws Exception {
            this.x = x;
            method = x.getRequestMethod();
            String h = String.valueOf(x.getRequestHeaders().getFirst("Host"));
            host = h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = x.getRequestURI().getRawPath();
            GoogleServer.form(x.getRequestURI().getRawQuery(), params);
            byte[] b = x.getRequestBody().readAllBytes();
            body = b.length > 0 && "gzip".equalsIgnoreCase(header("Content-Encoding")) ? new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes() : b;
        }

        String header(String name) {
            return x.getRequestHeaders().getFirst(name);
        }

        /** The form fields of the body (and of the query string, which the body overrides). */
        Map<String, String> form() {
            Map<String, String> f = new LinkedHashMap<>(params);
            GoogleServer.form(new String(body, StandardCharsets.UTF_8), f);
            return f;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() throws Exception {
            return body.length == 0 ? new LinkedHashMap<>() : JSON.readValue(body, LinkedHashMap.class);
        }

        void reply(int status, String type, String text) throws Exception {
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(out);
            }
        }

        void json(int status, Object o) throws Exception {
            reply(status, "application/json; charset=UTF-8", JSON.writerWithDefaultPrettyPrinter().writeValueAsString(o));
        }

        /**
         * Google's API error: {"error": {"code", "message", "errors": [{message, domain, reason[, location]}], "status"}};
         * Drive's errors name no status and may name the parameter at fault.
         */
        void error(int code, String status, String reason, String message, String... parameter) throws Exception {
            Map<String, Object> item = new LinkedHashMap<>(), e = new LinkedHashMap<>();
            item.put("message", message);
            item.put("domain", "global");
            item.put("reason", reason);
            for (String p : parameter) {
                item.put("location", p);
                item.put("locationType", "parameter");
            }
            e.put("code", code);
            e.put("message", message);
            e.put("errors", List.of(item));
            if (status != null) {
                e.put("status", status);
            }
            json(code, Map.of("error", e));
        }

        void notFound() throws Exception {
            reply(404, "text/html; charset=UTF-8", "<html><body><p><b>404.</b> That's an error.</p><p>The requested URL <code>"
                    + esc(path) + "</code> was not found on this server.</p></body></html>");
        }
    }

    static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String newId(String prefix, int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- routing

    /** One endpoint's answer to a call. */
    private interface Endpoint {
        void answer(Call c) throws Exception;
    }

    /** The endpoints by host and path; a key ending in "/" (or "spreadsheets") also takes the paths below it. */
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();

    private GoogleServer() {
        Endpoint userinfoV3 = c -> userinfo(c, false);
        for (String k : List.of("accounts.google.com/o/oauth2/auth", "accounts.google.com/o/oauth2/v2/auth")) {
            endpoints.put(k, this::signIn);
        }
        for (String k : List.of("oauth2.googleapis.com/token", "accounts.google.com/o/oauth2/token", "www.googleapis.com/oauth2/v4/token")) {
            endpoints.put(k, this::token);
        }
        endpoints.put("www.googleapis.com/oauth2/v3/userinfo", userinfoV3);
        endpoints.put("openidconnect.googleapis.com/v1/userinfo", userinfoV3);
        endpoints.put("www.googleapis.com/oauth2/v2/userinfo", c -> userinfo(c, true));
        endpoints.put("www.googleapis.com/drive/v3/files/", c -> drive.handle(c, bearer(c, "/auth/drive(\\.readonly|\\.file|\\.metadata|\\.metadata\\.readonly)?$")));
        endpoints.put("sheets.googleapis.com/v4/spreadsheets", c -> sheets.handle(c, bearer(c, c.method.equals("GET")
                ? "/auth/(spreadsheets|drive)(\\.readonly)?$|/auth/drive\\.file$" : "/auth/(spreadsheets|drive|drive\\.file)$")));
    }

    private void handle(HttpExchange x) {
        try {
            Call c = new Call(x);
            String key = c.host + c.path;
            Endpoint e = endpoints.get(key);
            for (Map.Entry<String, Endpoint> prefix : endpoints.entrySet()) {
                if (e == null && (prefix.getKey().endsWith("/") || prefix.getKey().endsWith("spreadsheets")) && key.startsWith(prefix.getKey())) {
                    e = prefix.getValue();
                }
            }
            if (e == null) {
                c.notFound();
            } else {
                e.answer(c);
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

    // ---------------------------------------------------------------- sign-in

    /** The consent page: GET shows it, POST with email (and name) signs that account in and redirects with a code. */
    private void signIn(Call c) throws Exception {
        Map<String, String> f = c.form();
        String redirect = f.get("redirect_uri");
        // Any client_id and any redirect_uri pass this check. Google's authorization endpoint
        // instead refuses an unregistered client, or a redirect URI not allowed for that client,
        // with an error page rather than a redirect.
        if (f.get("client_id") == null || redirect == null || !"code".equals(f.get("response_type")) || f.get("scope") == null) {
            String missing = f.get("client_id") == null ? "client_id" : redirect == null ? "redirect_uri" : f.get("scope") == null ? "scope" : "response_type";
            c.reply(400, "text/html; charset=UTF-8", "<html><body><h3>Access blocked: Authorization Error</h3><p>Error 400: invalid_request</p>"
                    + "<p>Missing or unsupported parameter: " + missing + "</p></body></html>");
            return;
        }
        String email = f.getOrDefault("email", "").trim();
        if (c.method.equals("POST") && f.containsKey("cancel")) {
            c.x.getResponseHeaders().set("Location", back(redirect, "error", "access_denied", f.get("state")));
            c.reply(302, "text/html; charset=UTF-8", "");
            return;
        }
        // A well-formed email alone signs an account in, with no password and no existing Google
        // account needed, unlike Google, which authenticates the user before showing consent.
        if (!c.method.equals("POST") || !email.matches("[^@\\s]+@[^@\\s]+")) {
            String action = c.path + "?" + c.x.getRequestURI().getRawQuery();
            c.reply(200, "text/html; charset=UTF-8", "<html><body><h3>Sign in with Google (stand-in)</h3>"
                    + (c.method.equals("POST") ? "<p style=\"color:red\">Enter an email address.</p>" : "")
                    + "<p>The app asks for: " + esc(f.get("scope")) + "</p><form method=\"post\" action=\"" + esc(action) + "\">"
                    + "Email <input name=\"email\"/><br/>Name <input name=\"name\"/><br/>"
                    + "<input type=\"submit\" value=\"Allow\"/> <input type=\"submit\" name=\"cancel\" value=\"Cancel\"/></form></body></html>");
            return;
        }
        String name = f.getOrDefault("name", "").isBlank() ? defaultName(email) : f.get("name").trim();
        accounts.compute(email.toLowerCase(Locale.ROOT), (k, a) -> {
            Map<String, Object> u = a == null ? new LinkedHashMap<>(Map.of("sub", "1" + String.format("%020d", random.nextLong() & Long.MAX_VALUE).substring(0, 20))) : a;
            u.put("email", email);
            u.put("name", name);
            return u;
        });
        // A code here stays valid until it is redeemed, however long that takes, whereas Google's
        // authorization codes are short-lived.
        String code = newId("4/0A", 32);
        codes.put(code, new Grant(email.toLowerCase(Locale.ROOT), f.get("client_id"), new LinkedHashSet<>(Arrays.asList(f.get("scope").split(" "))),
                redirect, "offline".equals(f.get("access_type"))));
        c.x.getResponseHeaders().set("Location", back(redirect, "code", code, f.get("state")) + "&scope=" + URLEncoder.encode(f.get("scope"), StandardCharsets.UTF_8));
        c.reply(302, "text/html; charset=UTF-8", "");
    }

    /** "jane.doe@example.com" -> "Jane Doe". */
    private static String defaultName(String email) {
        StringBuilder sb = new StringBuilder();
        for (String w : email.substring(0, email.indexOf('@')).split("[._-]+")) {
            if (!w.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return sb.toString();
    }

    private static String back(String redirect, String key, String value, String state) {
        return redirect + (redirect.contains("?") ? "&" : "?") + key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
    }

    private void token(Call c) throws Exception {
        if (!c.method.equals("POST")) {
            c.reply(405, "text/html; charset=UTF-8", "<html><body>Method Not Allowed</body></html>");
            return;
        }
        Map<String, String> f = c.form();
        String basic = c.header("Authorization");
        String clientId = f.get("client_id");
        if (basic != null && basic.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            clientId = URLDecoder.decode(pair.substring(0, Math.max(0, pair.indexOf(':'))), StandardCharsets.UTF_8);
        }
        // Only a client id is needed here: no client_secret is read, and no code_verifier is
        // checked against a code_challenge. Google's token endpoint checks both and answers
        // invalid_client or invalid_grant when they are wrong or missing.
        if (clientId == null || clientId.isEmpty()) {
            c.json(400, Map.of("error", "invalid_request", "error_description", "Could not determine client ID from request."));
            return;
        }
        Grant g;
        String refresh = null;
        switch (String.valueOf(f.get("grant_type"))) {
            case "authorization_code" -> {
                g = codes.remove(String.valueOf(f.get("code")));
                if (g != null && !(g.clientId().equals(clientId) && g.redirectUri().equals(f.get("redirect_uri")))) {
                    g = null;
                }
                if (g != null && g.offline()) {
                    refresh = newId("1//0g", 48);
                    refreshTokens.put(refresh, g);
                }
            }
            case "refresh_token" -> {
                g = refreshTokens.get(String.valueOf(f.get("refresh_token")));
                if (g != null && !g.clientId().equals(clientId)) {
                    c.json(401, Map.of("error", "unauthorized_client", "error_description", "Unauthorized"));
                    return;
                }
                if (g == null) {
                    c.json(400, Map.of("error", "invalid_grant", "error_description", "Token has been expired or revoked."));
                    return;
                }
            }
            default -> {
                c.json(400, Map.of("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + f.get("grant_type")));
                return;
            }
        }
        if (g == null) {
            c.json(400, Map.of("error", "invalid_grant", "error_description", "Bad Request"));
            return;
        }
        String access = newId("ya29.a0", 48);
        tokens.put(access, new Token(g.email(), g.scopes(), System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("access_token", access);
        r.put("expires_in", TOKEN_SECONDS);
        if (refresh != null) {
            r.put("refresh_token", refresh);
        }
        r.put("scope", String.join(" ", g.scopes()));
        // No id_token is ever returned, even when the granted scopes include openid, unlike
        // Google, which adds one for that scope.
        r.put("token_type", "Bearer");
        c.json(200, r);
    }

    /** The account of a live access token sent as "Authorization: Bearer ...", or null. */
    private Token token(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Token t = tokens.get(authorization.substring(7).trim());
        return t == null || t.expiresAt() < System.currentTimeMillis() ? null : t;
    }

    private void userinfo(Call c, boolean v2) throws Exception {
        Token t = token(c.header("Authorization"));
        if (t == null) {
            c.x.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=\"invalid_token\"");
            c.json(401, Map.of("error", "invalid_request", "error_description", "Invalid Credentials"));
            return;
        }
        Map<String, Object> a = accounts.get(t.email());
        String name = (String) a.get("name");
        int sp = name.lastIndexOf(' ');
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(v2 ? "id" : "sub", a.get("sub"));
        boolean profile = t.scopes().stream().anyMatch(s -> s.endsWith("userinfo.profile") || s.equals("profile"));
        if (profile) {
            r.put("name", name);
            r.put("given_name", sp < 0 ? name : name.substring(0, sp));
            if (sp > 0) {
                r.put("family_name", name.substring(sp + 1));
            }
        }
        if (t.scopes().stream().anyMatch(s -> s.endsWith("userinfo.email") || s.equals("email"))) {
            r.put("email", a.get("email"));
            r.put(v2 ? "verified_email" : "email_verified", true);
        }
        c.json(200, r);
    }

    /**
     * The account (email) of the request's bearer token when one of its scopes ends like the pattern (a regex of
     * scope endings); otherwise answers 401 (no live token of this stand-in) or 403 (no fitting scope) and returns null.
     */
    String bearer(Call c, String scopes) throws Exception {
        Token t = token(c.header("Authorization"));
        if (t == null) {
            c.x.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=\"invalid_token\"");
            c.error(401, "UNAUTHENTICATED", "authError", "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie"
                    + " or other valid authentication credential. See https://developers.google.com/identity/sign-in/web/devconsole-project.");
            return null;
        }
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("(" + scopes + ")");
        if (t.scopes().stream().noneMatch(s -> p.matcher(s).find())) {
            c.error(403, "PERMISSION_DENIED", "insufficientPermissions", "Request had insufficient authentication scopes.");
            return null;
        }
        return t.email();
    }

    // ---------------------------------------------------------------- partial responses

    /** The parts of a resource named by a "fields" mask such as "id,name" or "properties.title,sheets(properties)". */
    static Object fields(Object resource, String mask) {
        return mask == null || mask.isBlank() || mask.equals("*") ? resource : pick(resource, mask.replace(" ", ""));
    }

    @SuppressWarnings("unchecked")
    private static Object pick(Object o, String mask) {
        if (o instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(e -> out.add(pick(e, mask)));
            return out;
        }
        if (!(o instanceof Map) || mask.equals("*")) {
            return o;
        }
        Map<String, Object> m = (Map<String, Object>) o, out = new LinkedHashMap<>();
        for (String part : split(mask)) {
            int dot = part.indexOf('.'), slash = part.indexOf('/'), paren = part.indexOf('(');
            int cut = Math.min(dot < 0 ? Integer.MAX_VALUE : dot, Math.min(slash < 0 ? Integer.MAX_VALUE : slash, paren < 0 ? Integer.MAX_VALUE : paren));
            String key = cut == Integer.MAX_VALUE ? part : part.substring(0, cut);
            String rest = cut == Integer.MAX_VALUE ? null : part.charAt(cut) == '(' ? part.substring(cut + 1, part.length() - 1) : part.substring(cut + 1);
            // A mask naming a field the resource lacks is skipped silently here, whereas Google
            // answers an invalid field selection with 400.
            if (!m.containsKey(key)) {
                continue;
            }
            Object sub = rest == null ? m.get(key) : pick(m.get(key), rest);
            if (out.get(key) instanceof Map && sub instanceof Map) {
                ((Map<String, Object>) out.get(key)).putAll((Map<String, Object>) sub);
            } else if (out.get(key) instanceof List && sub instanceof List<?> l) {
                for (int i = 0; i < l.size(); i++) {
                    ((Map<String, Object>) ((List<?>) out.get(key)).get(i)).putAll((Map<String, Object>) l.get(i));
                }
            } else {
                out.put(key, sub);
            }
        }
        return out;
    }

    /** Splits a mask at the commas outside parentheses. */
    private static List<String> split(String mask) {
        List<String> parts = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < mask.length(); i++) {
            char ch = mask.charAt(i);
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (ch == ',' && depth == 0) {
                parts.add(mask.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(mask.substring(from));
        return parts;
    }
}
