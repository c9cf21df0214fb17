// Part of the Google stand-in (stubs/google): the Google Sheets API v4 (sheets.googleapis.com/v4/spreadsheets) as
// the program's common.gsheet classes call it through the Google client library: spreadsheets.create,
// spreadsheets.get (with a fields mask), spreadsheets.batchUpdate (addSheet), values.get, values.update and
// values.clear with ranges in A1 notation ('My Sheet'!A2, Sheet1!A1:Z, A:B, a bare sheet name). Spreadsheets are
// kept in memory, each owned by the account that made it; a sheet's cells are rows of strings as Google formats
// them (numbers plainly, booleans TRUE/FALSE), blank cells and trailing blanks left out of the answers.
package stubs.google;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps spreadsheets in memory for one run and shows each only to the account that created it,
 * with no way to share it. Google instead stores them in Drive, where other accounts can be given
 * access.
 */
final class Sheets {

    /** A spreadsheet: its id, title, owner (email) and sheets (tabs). */
    static final class Book {
        final String id, owner;
        String title;
        final List<Tab> tabs = new ArrayList<>();

        Book(String id, String owner, String title) {
            this.id = id;
            this.owner = owner;
            this.title = title;
        }
    }

    /** A sheet (tab): id, title, grid size and the cells, row by row ("" for blank). */
    static final class Tab {
        int sheetId, rowCount = 1000, columnCount = 26;
        String title;
        final List<List<String>> cells = new ArrayList<>();
    }

    /** A range of a tab, 0-based and inclusive; an end of -1 is open (to the grid's end); single: one cell named. */
    record Range(Tab tab, int r1, int c1, int r2, int c2, boolean single) {
    }

    /** A request the API refuses with 400 INVALID_ARGUMENT. */
    static final class Invalid extends Exception {
        Invalid(String message) {
            super(message);
        }
    }

    private static final Pattern BOOK_PATH = Pattern.compile("^/([A-Za-z0-9_-]+)(.*)$");
    private static final Pattern CELL = Pattern.compile("^([A-Za-z]*)(\\d*)$");
    private final GoogleServer server;
    private final Map<String, Book> books = new ConcurrentHashMap<>();
    private final Random random = new Random();

    Sheets(GoogleServer server) {
        this.server = server;
    }

    /** The spreadsheet with that id when the account may see it, else null. */
    Book book(String id, String email) {
        Book b = books.get(id);
        return b == null || !b.owner.equals(email) ? null : b;
    }

    void handle(GoogleServer.Call c, String email) throws Exception {
        if (email == null) {
            return;
        }
        String rest = c.path.substring("/v4/spreadsheets".length());
        if (rest.isEmpty() && c.method.equals("POST")) {
            c.json(200, GoogleServer.fields(view(create(c.json(), email)), c.params.get("fields")));
            return;
        }
        Matcher m = BOOK_PATH.matcher(rest);
        if (!m.matches()) {
            c.notFound();
            return;
        }
        Book b = books.get(m.group(1));
        if (b == null) {
            c.error(404, "NOT_FOUND", "notFound", "Requested entity was not found.");
            return;
        }
        if (!b.owner.equals(email)) {
            c.error(403, "PERMISSION_DENIED", "forbidden", "The caller does not have permission");
            return;
        }
        String tail = m.group(2);
        try {
            synchronized (b) {
                if (tail.isEmpty() && c.method.equals("GET")) {
                    c.json(200, GoogleServer.fields(view(b), c.params.get("fields")));
                } else if (tail.equals(":batchUpdate") && c.method.equals("POST")) {
                    c.json(200, GoogleServer.fields(batchUpdate(b, c.json()), c.params.get("fields")));
                } else if (tail.startsWith("/values/") && tail.endsWith(":clear") && c.method.equals("POST")) {
                    c.json(200, clear(b, decode(tail.substring(8, tail.length() - 6))));
                } else if (tail.startsWith("/values/") && c.method.equals("GET")) {
                    // Only majorDimension is read; valueRenderOption and dateTimeRenderOption are
                    // ignored, so values always come back as formatted strings. Google, asked for
                    // UNFORMATTED_VALUE, returns numbers and booleans as JSON numbers and
                    // booleans.
                    c.json(200, get(b, decode(tail.substring(8)), c.params.getOrDefault("majorDimension", "ROWS")));
                } else if (tail.startsWith("/values/") && c.method.equals("PUT")) {
                    c.json(200, update(b, decode(tail.substring(8)), c.params.get("valueInputOption"), c.json()));
                } else {
                    c.notFound();
                }
            }
        } catch (Invalid e) {
            c.error(400, "INVALID_ARGUMENT", "badRequest", e.getMessage());
        }
    }

    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- spreadsheets

    @SuppressWarnings("unchecked")
    private Book create(Map<String, Object> body, String email) {
        Map<String, Object> props = (Map<String, Object>) body.getOrDefault("properties", Map.of());
        Book b = new Book(server.newId("1", 32), email, String.valueOf(props.getOrDefault("title", "Untitled spreadsheet")));
        for (Object s : (List<Object>) body.getOrDefault("sheets", List.of())) {
            addTab(b, (Map<String, Object>) ((Map<String, Object>) s).getOrDefault("properties", Map.of()));
        }
        if (b.tabs.isEmpty()) {
            addTab(b, Map.of("sheetId", 0));
        }
        books.put(b.id, b);
        return b;
    }

    private Map<String, Object> view(Book b) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("spreadsheetId", b.id);
        // Locale, recalculation and time zone are fixed here, and any given in the create
        // request's properties are ignored. Google applies the requested values, or the creator's
        // defaults when none are given.
        r.put("properties", new LinkedHashMap<>(Map.of("title", b.title, "locale", "en_US", "autoRecalc", "ON_CHANGE", "timeZone", "Etc/GMT")));
        List<Object> tabs = new ArrayList<>();
        b.tabs.forEach(t -> tabs.add(new LinkedHashMap<>(Map.of("properties", tabProperties(b, t)))));
        r.put("sheets", tabs);
        r.put("spreadsheetUrl", "https://docs.google.com/spreadsheets/d/" + b.id + "/edit");
        return r;
    }

    private static Map<String, Object> tabProperties(Book b, Tab t) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("sheetId", t.sheetId);
        p.put("title", t.title);
        p.put("index", b.tabs.indexOf(t));
        p.put("sheetType", "GRID");
        p.put("gridProperties", new LinkedHashMap<>(Map.of("rowCount", t.rowCount, "columnCount", t.columnCount)));
        return p;
    }

    @SuppressWarnings("unchecked")
    private Tab addTab(Book b, Map<String, Object> props) {
        Tab t = new Tab();
        t.sheetId = props.get("sheetId") instanceof Number n ? n.intValue() : random.nextInt(Integer.MAX_VALUE);
        int n = b.tabs.size() + 1;
        while (tab(b, "Sheet" + n) != null) {
            n++;
        }
        t.title = String.valueOf(props.getOrDefault("title", "Sheet" + n));
        Map<String, Object> grid = (Map<String, Object>) props.getOrDefault("gridProperties", Map.of());
        t.rowCount = ((Number) grid.getOrDefault("rowCount", 1000)).intValue();
        t.columnCount = ((Number) grid.getOrDefault("columnCount", 26)).intValue();
        int index = props.get("index") instanceof Number i ? Math.min(i.intValue(), b.tabs.size()) : b.tabs.size();
        b.tabs.add(index, t);
        return t;
    }

    private static Tab tab(Book b, String title) {
        return b.tabs.stream().filter(t -> t.title.equalsIgnoreCase(title)).findFirst().orElse(null);
    }

    /** Checks every request first, then applies them all, as Google does. Only addSheet is answered. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> batchUpdate(Book b, Map<String, Object> body) throws Invalid {
        List<Map<String, Object>> requests = (List<Map<String, Object>>) body.getOrDefault("requests", List.of());
        if (requests.isEmpty()) {
            throw new Invalid("Invalid requests: must have at least one request.");
        }
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < requests.size(); i++) {
            Map<String, Object> add = (Map<String, Object>) requests.get(i).get("addSheet");
            if (add == null || requests.get(i).size() != 1) {
                throw new Invalid("Invalid requests[" + i + "]: the stand-in answers addSheet only, not " + requests.get(i).keySet());
            }
            Map<String, Object> props = (Map<String, Object>) add.getOrDefault("properties", Map.of());
            Object title = props.get("title");
            if (title != null && (tab(b, title.toString()) != null || !titles.add(title.toString().toLowerCase(Locale.ROOT)))) {
                throw new Invalid("Invalid requests[" + i + "].addSheet: A sheet with the name \"" + title + "\" already exists. Please enter another name.");
            }
            if (props.get("sheetId") instanceof Number id && b.tabs.stream().anyMatch(t -> t.sheetId == id.intValue())) {
                throw new Invalid("Invalid requests[" + i + "].addSheet: Sheet with id " + id + " already exists.");
            }
        }
        List<Object> replies = new ArrayList<>();
        for (Map<String, Object> req : requests) {
            Tab t = addTab(b, (Map<String, Object>) ((Map<String, Object>) req.get("addSheet")).getOrDefault("properties", Map.of()));
            replies.add(Map.of("addSheet", Map.of("properties", tabProperties(b, t))));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("spreadsheetId", b.id);
        r.put("replies", replies);
        return r;
    }

    // ---------------------------------------------------------------- ranges

    /** Parses A1 notation: [sheet!]cells, the sheet quoted when needed ('It''s'!A1), or a sheet name alone. */
    static Range range(Book b, String text) throws Invalid {
        String sheet = null, cells;
        if (text.startsWith("'")) {
            StringBuilder sb = new StringBuilder();
            int i = 1;
            for (; i < text.length(); i++) {
                if (text.charAt(i) == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                    sb.append('\'');
                    i++;
                } else if (text.charAt(i) == '\'') {
                    break;
                } else {
                    sb.append(text.charAt(i));
                }
            }
            sheet = sb.toString();
            cells = i + 1 >= text.length() ? "" : text.charAt(i + 1) == '!' ? text.substring(i + 2) : null;
        } else if (text.contains("!")) {
            sheet = text.substring(0, text.indexOf('!'));
            cells = text.substring(text.indexOf('!') + 1);
        } else if (tab(b, text) != null) {
            sheet = text;
            cells = "";
        } else {
            // Named ranges are not looked up: text that is neither a sheet name nor A1 cells fails
            // in cell(), though Google accepts a named range in place of A1 notation.
            cells = text;
        }
        Tab t = sheet == null ? b.tabs.get(0) : tab(b, sheet);
        if (t == null || cells == null) {
            throw new Invalid("Unable to parse range: " + text);
        }
        if (cells.isEmpty()) {
            return new Range(t, 0, 0, -1, -1, false);
        }
        String[] parts = cells.split(":", -1);
        int[] a = cell(parts[0], text), z = parts.length == 2 ? cell(parts[1], text) : null;
        if (parts.length > 2 || (z == null && (a[0] < 0 || a[1] < 0)) || (z != null && (a[0] < 0) != (z[0] < 0) && (a[1] < 0) != (z[1] < 0))) {
            throw new Invalid("Unable to parse range: " + text);
        }
        if (z == null) {
            return new Range(t, a[0], a[1], a[0], a[1], true);
        }
        int r1 = Math.max(a[0], 0), c1 = Math.max(a[1], 0);
        int r2 = z[0], c2 = z[1];
        return new Range(t, r2 >= 0 ? Math.min(r1, r2) : r1, c2 >= 0 ? Math.min(c1, c2) : c1, r2 >= 0 ? Math.max(r1, r2) : -1, c2 >= 0 ? Math.max(c1, c2) : -1, false);
    }

    /** "B3" -> {2, 1}; "B" -> {-1, 1}; "3" -> {2, -1}. */
    private static int[] cell(String s, String text) throws Invalid {
        Matcher m = CELL.matcher(s);
        if (!m.matches() || s.isEmpty() || "0".equals(m.group(2))) {
            throw new Invalid("Unable to parse range: " + text);
        }
        int col = -1;
        for (char ch : m.group(1).toUpperCase(Locale.ROOT).toCharArray()) {
            col = (col + 1) * 26 + (ch - 'A');
        }
        return new int[] { m.group(2).isEmpty() ? -1 : Integer.parseInt(m.group(2)) - 1, col };
    }

    static String column(int c) {
        return c < 26 ? String.valueOf((char) ('A' + c)) : column(c / 26 - 1) + (char) ('A' + c % 26);
    }

    /** A1 text of cells of a tab, the sheet name quoted when it is not a plain word. */
    static String a1(Tab t, int r1, int c1, int r2, int c2) {
        String name = t.title.matches("[A-Za-z_][A-Za-z0-9_]*") ? t.title : "'" + t.title.replace("'", "''") + "'";
        String from = column(c1) + (r1 + 1);
        return name + "!" + from + (r1 == r2 && c1 == c2 ? "" : ":" + column(c2) + (r2 + 1));
    }

    /** The range within the tab's grid; a start outside it is refused as Google does. */
    private static Range clip(Range r) throws Invalid {
        Tab t = r.tab();
        if (r.r1() >= t.rowCount || r.c1() >= t.columnCount) {
            throw new Invalid("Range (" + a1(t, r.r1(), r.c1(), r.r1(), r.c1()) + ") exceeds grid limits. Max rows: " + t.rowCount
                    + ", max columns: " + t.columnCount);
        }
        int r2 = r.r2() < 0 ? t.rowCount - 1 : Math.min(r.r2(), t.rowCount - 1), c2 = r.c2() < 0 ? t.columnCount - 1 : Math.min(r.c2(), t.columnCount - 1);
        return new Range(t, r.r1(), r.c1(), r2, c2, r.single());
    }

    // ---------------------------------------------------------------- values

    private Map<String, Object> get(Book b, String text, String major) throws Invalid {
        if (!major.equals("ROWS") && !major.equals("COLUMNS")) {
            throw new Invalid("Invalid value at 'major_dimension' (type.googleapis.com/google.apps.sheets.v4.Dimension), \"" + major + "\"");
        }
        Range r = clip(range(b, text));
        List<List<String>> out = new ArrayList<>();
        boolean rows = major.equals("ROWS");
        for (int i = rows ? r.r1() : r.c1(); i <= (rows ? r.r2() : r.c2()); i++) {
            List<String> line = new ArrayList<>();
            for (int j = rows ? r.c1() : r.r1(); j <= (rows ? r.c2() : r.r2()); j++) {
                line.add(rows ? at(r.tab(), i, j) : at(r.tab(), j, i));
            }
            while (!line.isEmpty() && line.get(line.size() - 1).isEmpty()) {
                line.remove(line.size() - 1);
            }
            out.add(line);
        }
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) {
            out.remove(out.size() - 1);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("range", a1(r.tab(), r.r1(), r.c1(), r.r2(), r.c2()));
        v.put("majorDimension", major);
        if (!out.isEmpty()) {
            v.put("values", out);
        }
        return v;
    }

    private static String at(Tab t, int row, int col) {
        return row < t.cells.size() && col < t.cells.get(row).size() ? t.cells.get(row).get(col) : "";
    }

    private static void put(Tab t, int row, int col, String value) {
        while (t.cells.size() <= row) {
            t.cells.add(new ArrayList<>());
        }
        List<String> line = t.cells.get(row);
        while (line.size() <= col) {
            line.add("");
        }
        line.set(col, value);
    }

    /** Writes the values from the range's first cell on; the grid grows to hold them. Null cells stay as they are. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> update(Book b, String text, String input, Map<String, Object> body) throws Invalid {
        if (input == null) {
            throw new Invalid("'valueInputOption' is required but not specified");
        }
        if (!input.equals("RAW") && !input.equals("USER_ENTERED")) {
            throw new Invalid("Invalid value at 'value_input_option' (type.googleapis.com/google.apps.sheets.v4.ValueInputOption), \"" + input + "\"");
        }
        Range r = range(b, text);
        if (body.get("range") != null && !range(b, String.valueOf(body.get("range"))).equals(r)) {
            throw new Invalid("Requested range [" + text + "] and the range in the body [" + body.get("range") + "] do not match.");
        }
        boolean rows = !"COLUMNS".equals(body.get("majorDimension"));
        List<List<Object>> values = (List<List<Object>>) body.getOrDefault("values", List.of());
        int height = 0, width = 0, count = 0;
        for (int i = 0; i < values.size(); i++) {
            for (int j = 0; j < values.get(i).size(); j++) {
                int row = r.r1() + (rows ? i : j), col = r.c1() + (rows ? j : i);
                if (!r.single() && (r.r2() >= 0 && row > r.r2() || r.c2() >= 0 && col > r.c2())) {
                    throw new Invalid("Requested writing within range [" + text + "], but tried writing to " + (r.r2() >= 0 && row > r.r2()
                            ? "row [" + (row + 1) + "]" : "column [" + column(col) + "]"));
                }
                Object v = values.get(i).get(j);
                if (v != null) {
                    put(r.tab(), row, col, text(v, input));
                    count++;
                }
                height = Math.max(height, row - r.r1() + 1);
                width = Math.max(width, col - r.c1() + 1);
            }
        }
        Tab t = r.tab();
        t.rowCount = Math.max(t.rowCount, r.r1() + height);
        t.columnCount = Math.max(t.columnCount, r.c1() + width);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("spreadsheetId", b.id);
        if (count > 0) {
            res.put("updatedRange", a1(t, r.r1(), r.c1(), r.r1() + height - 1, r.c1() + width - 1));
            res.put("updatedRows", height);
            res.put("updatedColumns", width);
            res.put("updatedCells", count);
        }
        return res;
    }

    /** A cell as Google shows it: numbers plainly, booleans TRUE/FALSE; typed text drops a leading apostrophe. */
    private static String text(Object v, String input) {
        if (v instanceof Number n) {
            return new BigDecimal(n.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Boolean bool) {
            return bool ? "TRUE" : "FALSE";
        }
        String s = String.valueOf(v);
        // USER_ENTERED text is kept as typed, apart from a leading apostrophe. Google parses it
        // instead, so "=1+1" is stored as a formula and read back as 2, and numeric text becomes a
        // number.
        return input.equals("USER_ENTERED") && s.startsWith("'") ? s.substring(1) : s;
    }

    private Map<String, Object> clear(Book b, String text) throws Invalid {
        Range r = clip(range(b, text));
        for (int i = r.r1(); i <= r.r2() && i < r.tab().cells.size(); i++) {
            List<String> line = r.tab().cells.get(i);
            for (int j = r.c1(); j <= r.c2() && j < line.size(); j++) {
                line.set(j, "");
            }
        }
        return new LinkedHashMap<>(Map.of("spreadsheetId", b.id, "clearedRange", a1(r.tab(), r.r1(), r.c1(), r.r2(), r.c2())));
    }
}
