// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. This class is the
// org's SOQL and SOSL engine: it parses a query, checks objects and fields against the schema (INVALID_TYPE,
// INVALID_FIELD, MALFORMED_QUERY like the real API) and evaluates it over the org's records: field paths
// through parent relationships, child sub-queries, semi-joins, WHERE with date literals, GROUP BY with
// aggregates, HAVING, ORDER BY, LIMIT and OFFSET.
package stubs.sfserver;

import stubs.sfserver.Org.Err;
import stubs.sfserver.Org.Field;
import stubs.sfserver.Org.Obj;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Soql {

    /** Rows of a result; a child sub-query value is a Sub. */
    static final class Sub {
        final List<Map<String, Object>> records;

        Sub(List<Map<String, Object>> records) {
            this.records = records;
        }
    }

    static final class Result {
        List<Map<String, Object>> rows = new ArrayList<>();
        int totalSize;
        boolean countOnly;
    }

    // ---------------------------------------------------------------- model

    private static final class Path {
        String text;
        int pos;
        List<Field> refs = new ArrayList<>();
        Field leaf;
    }

    /** A selected or compared expression: a field path or an aggregate function over one. */
    private static final class Expr {
        Path path;
        String func, alias;
        int pos;
        Query sub;
    }

    private static final class Order {
        Expr expr;
        boolean desc, nullsLast;
    }

    private static final class Query {
        String from;
        Obj obj;
        Field childField;
        final List<Expr> items = new ArrayList<>();
        Cond where, having;
        final List<Expr> groupBy = new ArrayList<>();
        final List<Order> order = new ArrayList<>();
        Integer limit, offset;
        boolean allRows;
    }

    private interface Cond {
        boolean test(Object row);
    }

    /** A date literal: the days [start, end). */
    private record Range(LocalDate start, LocalDate end) {
    }

    // ---------------------------------------------------------------- entry points

    private final Org org;
    private final String text;
    private final boolean tooling;
    private final List<String[]> toks = new ArrayList<>();
    private final List<Integer> tokPos = new ArrayList<>();
    private int p;

    private Soql(Org org, String text, boolean tooling) {
        this.org = org;
        this.text = text;
        this.tooling = tooling;
        tokenize();
    }

    static Result query(Org org, String soql, boolean tooling, boolean allRows) {
        synchronized (org) {
            Soql s = new Soql(org, soql.trim(), tooling);
            Query q = s.parseQuery(null);
            if (!s.peek("")) {
                throw s.malformed("unexpected token: '" + s.cur() + "'");
            }
            q.allRows |= allRows;
            return s.run(q);
        }
    }

    /** SOSL: FIND {terms} [IN x FIELDS] [RETURNING Obj[(fields [WHERE ...] [ORDER BY ...] [LIMIT n])], ...] [LIMIT n]. */
    static List<Map<String, Object>> search(Org org, String sosl) {
        Matcher m = Pattern.compile("(?is)^\\s*FIND\\s+(\\{(.*?)}|'((?:[^'\\\\]|\\\\.)*)')\\s*(.*)$").matcher(sosl);
        if (!m.matches()) {
            throw new Err("MALFORMED_SEARCH", "No search term found. The search term must be enclosed in braces.").fault("MalformedSearchFault", 0, 0);
        }
        String terms = m.group(2) != null ? m.group(2) : m.group(3).replace("\\'", "'");
        // The IN ... FIELDS scope is discarded in this stub, so every text field of each object is
        // searched. In Salesforce, IN NAME, EMAIL or PHONE FIELDS limits the search to those
        // fields.
        String rest = m.group(4).replaceFirst("(?is)^IN\\s+\\w+\\s+FIELDS\\s*", "");
        int limit = Integer.MAX_VALUE, depth = 0;
        for (int i = 0; i < rest.length(); i++) {
            depth += rest.charAt(i) == '(' ? 1 : rest.charAt(i) == ')' ? -1 : 0;
            Matcher lm = Pattern.compile("(?is)\\bLIMIT\\s+(\\d+)\\s*$").matcher(rest).region(i, rest.length());
            if (depth == 0 && lm.lookingAt()) {
                limit = Integer.parseInt(lm.group(1));
                rest = rest.substring(0, i);
                break;
            }
        }
        List<String[]> specs = new ArrayList<>();
        Matcher rm = Pattern.compile("(?is)^RETURNING\\s+(.*)$").matcher(rest.trim());
        if (rm.matches()) {
            Matcher om = Pattern.compile("(?s)\\s*(\\w+)\\s*(\\((.*?)\\))?\\s*(,|$)").matcher(rm.group(1));
            while (om.find() && !om.group(1).isEmpty()) {
                specs.add(new String[] { om.group(1), om.group(3) });
            }
        } else {
            synchronized (org) {
                org.objects.values().stream().filter(o -> o.searchable).forEach(o -> specs.add(new String[] { o.name, null }));
            }
        }
        List<Pattern> words = new ArrayList<>();
        Matcher wm = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(terms);
        while (wm.find()) {
            String w = wm.group(1) != null ? wm.group(1) : wm.group(2);
            // AND and OR between terms are dropped in this stub, so a record must match every
            // remaining word. In Salesforce, OR returns records that match any of the terms.
            if (!w.equalsIgnoreCase("AND") && !w.equalsIgnoreCase("OR")) {
                words.add(Pattern.compile(Pattern.quote(w).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"), Pattern.CASE_INSENSITIVE));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (org) {
            for (String[] spec : specs) {
                Obj o = org.obj(spec[0], false);
                String inner = spec[1] == null || spec[1].isBlank() ? "Id" : spec[1];
                Matcher cm = Pattern.compile("(?is)^(.*?)(\\s+(WHERE|ORDER\\s+BY|LIMIT)\\s.*)?$").matcher(inner);
                cm.matches();
                Soql s = new Soql(org, "SELECT " + cm.group(1) + " FROM " + o.name + (cm.group(2) == null ? "" : cm.group(2)), false);
                Query q = s.parseQuery(null);
                Integer qLimit = q.limit;
                q.limit = null;
                Set<Object> hits = new HashSet<>();
                for (Map<String, Object> r : org.rows(o, false)) {
                    boolean all = true;
                    // Each word is matched with a regex find anywhere in a text field, so part of
                    // a word counts as a hit. Salesforce matches whole search terms against its
                    // search index unless a wildcard is given.
                    for (Pattern w : words) {
                        all &= o.fields.values().stream().filter(f -> f.type.matches("string|textarea|email|phone|url|picklist|combobox"))
                                .anyMatch(f -> r.get(f.name) != null && w.matcher((String) r.get(f.name)).find());
                    }
                    if (all) {
                        hits.add(r.get("Id"));
                    }
                }
                Cond base = q.where;
                q.where = row -> hits.contains(((Map<?, ?>) row).get("Id")) && (base == null || base.test(row));
                List<Map<String, Object>> rows = s.run(q).rows;
                out.addAll(rows.subList(0, Math.min(rows.size(), qLimit == null ? rows.size() : qLimit)));
            }
        }
        return out.subList(0, Math.min(out.size(), limit));
    }

    // ---------------------------------------------------------------- tokenizer

    private void tokenize() {
        Matcher m = Pattern.compile("\\s*(?:(\\d{4}-\\d\\d-\\d\\d(?:T\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?(?:Z|[+-]\\d\\d:?\\d\\d)?)?)"
                + "|('(?:[^'\\\\]|\\\\.)*')|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*(?::-?\\d+)?)|(!=|<>|<=|>=|[=<>(),:]))").matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            String[] kinds = { null, "date", "str", "num", "id", "op" };
            for (int g = 1; g <= 5; g++) {
                if (m.group(g) != null) {
                    toks.add(new String[] { kinds[g], m.group(g) });
                    tokPos.add(m.start(g));
                }
            }
            at = m.end();
        }
        if (!text.substring(at).isBlank()) {
            tokPos.add(at);
            p = toks.size();
            throw malformed("unexpected token: '" + text.substring(at).trim().split("\\s")[0] + "'");
        }
        tokPos.add(text.length());
    }

    private String cur() {
        return p < toks.size() ? toks.get(p)[1] : "";
    }

    private String kind() {
        return p < toks.size() ? toks.get(p)[0] : "eof";
    }

    private boolean peek(String kw) {
        return cur().equalsIgnoreCase(kw) && (p < toks.size() || kw.isEmpty());
    }

    private boolean accept(String kw) {
        if (p < toks.size() && cur().equalsIgnoreCase(kw)) {
            p++;
            return true;
        }
        return false;
    }

    private void expect(String kw) {
        if (!accept(kw)) {
            throw malformed(p >= toks.size() ? "unexpected token: <EOF>" : "unexpected token: '" + cur() + "'");
        }
    }

    private Err malformed(String msg) {
        msg = msg.replace("unexpected token: ''", "unexpected token: <EOF>");
        return located("MALFORMED_QUERY", msg, tokPos.get(Math.min(p, tokPos.size() - 1)), "MalformedQueryFault");
    }

    private Err located(String code, String msg, int pos, String fault) {
        String line = text.replaceAll("\\s+", " ");
        int col = Math.min(pos, line.length()) + 1;
        String ctx = line.length() > 160 ? line.substring(0, 160) : line;
        return new Err(code, "\n" + ctx + "\n" + " ".repeat(Math.max(0, Math.min(col - 1, ctx.length()))) + "^\nERROR at Row:1:Column:" + col + "\n" + msg)
                .fault(fault, 1, col);
    }

    // ---------------------------------------------------------------- parser

    private Query parseQuery(Obj parentForChild) {
        Query q = new Query();
        expect("SELECT");
        List<Object[]> raw = new ArrayList<>();
        do {
            int pos = tokPos.get(p);
            if (accept("(")) {
                int save = p;
                raw.add(new Object[] { "sub", save, pos });
                int depth = 1;
                while (depth > 0 && p < toks.size()) {
                    depth += cur().equals("(") ? 1 : cur().equals(")") ? -1 : 0;
                    p++;
                }
            } else if (kind().equals("id") && p + 1 < toks.size() && toks.get(p + 1)[1].equals("(")) {
                String func = cur().toUpperCase();
                p += 2;
                String arg = peek(")") ? null : cur();
                if (arg != null) {
                    p++;
                }
                expect(")");
                String alias = kind().equals("id") && !peek("FROM") ? toks.get(p++)[1] : null;
                raw.add(new Object[] { func, arg, pos, alias });
            } else if (kind().equals("id")) {
                raw.add(new Object[] { "field", toks.get(p++)[1], pos });
            } else {
                throw malformed("unexpected token: '" + cur() + "'");
            }
        } while (accept(","));
        expect("FROM");
        if (!kind().equals("id")) {
            throw malformed("unexpected token: '" + cur() + "'");
        }
        int fromPos = tokPos.get(p);
        q.from = toks.get(p++)[1];
        if (parentForChild == null) {
            try {
                q.obj = org.obj(q.from, tooling);
            } catch (Err e) {
                throw located("INVALID_TYPE", e.getMessage(), fromPos, "InvalidSObjectFault");
            }
        } else {
            for (Field[] rel : org.childRelationships(parentForChild)) {
                if (q.from.equalsIgnoreCase(rel[1].childName)) {
                    q.obj = org.obj(rel[0].name);
                    q.childField = rel[1];
                }
            }
            if (q.obj == null) {
                throw located("INVALID_TYPE", "Didn't understand relationship '" + q.from + "' in FROM part of query call. If you are attempting to use a custom relationship, be sure to append the '__r' after the custom relationship name. Please reference your WSDL or the describe call for the appropriate names.", fromPos, "InvalidSObjectFault");
            }
        }
        int end = p;
        for (Object[] r : raw) {
            Expr e = new Expr();
            e.pos = (Integer) r[2];
            if (r[0].equals("sub")) {
                p = (Integer) r[1];
                e.sub = parseQuery(q.obj);
                expect(")");
            } else if (r[0].equals("field")) {
                e.path = path(q.obj, (String) r[1], e.pos);
            } else if (r[0].equals("FIELDS")) {
                String which = String.valueOf(r[1]).toUpperCase();
                for (Field f : q.obj.fields.values()) {
                    if (which.equals("ALL") || (which.equals("CUSTOM") == f.custom)) {
                        Expr fe = new Expr();
                        fe.path = path(q.obj, f.name, e.pos);
                        q.items.add(fe);
                    }
                }
                continue;
            } else if (r[0].toString().matches("TOLABEL|CONVERTCURRENCY|FORMAT")) {
                e.path = path(q.obj, (String) r[1], e.pos);
                e.alias = (String) r[3];
            } else {
                e.func = (String) r[0];
                e.alias = (String) r[3];
                if (!e.func.matches("COUNT|COUNT_DISTINCT|SUM|AVG|MIN|MAX")) {
                    throw located("MALFORMED_QUERY", "unexpected token: '" + r[0] + "'", e.pos, "MalformedQueryFault");
                }
                if (r[1] != null) {
                    e.path = path(q.obj, (String) r[1], e.pos);
                } else if (!e.func.equals("COUNT")) {
                    throw located("MALFORMED_QUERY", "unexpected token: ')'", e.pos, "MalformedQueryFault");
                }
            }
            q.items.add(e);
        }
        p = end;
        // USING SCOPE is parsed here but its scope word is skipped and not applied. In Salesforce
        // a scope such as Mine limits which records are returned.
        if (accept("USING")) {
            expect("SCOPE");
            p++;
        }
        if (accept("WHERE")) {
            q.where = parseOr(q);
        }
        // Only one token after WITH is consumed, and it has no effect. In Salesforce, WITH
        // SECURITY_ENFORCED checks field and object access and fails the query when access is
        // missing.
        if (accept("WITH")) {
            p++;
        }
        if (accept("GROUP")) {
            expect("BY");
            do {
                Expr e = new Expr();
                e.pos = tokPos.get(p);
                e.path = path(q.obj, toks.get(p++)[1], e.pos);
                q.groupBy.add(e);
            } while (accept(","));
            if (accept("HAVING")) {
                q.having = parseOr(q);
            }
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                Order o = new Order();
                o.expr = parseOperand(q);
                o.desc = accept("DESC");
                if (!o.desc) {
                    accept("ASC");
                }
                o.nullsLast = o.desc;
                if (accept("NULLS")) {
                    o.nullsLast = accept("LAST");
                    if (!o.nullsLast) {
                        expect("FIRST");
                    }
                }
                q.order.add(o);
            } while (accept(","));
        }
        if (accept("LIMIT")) {
            q.limit = Integer.parseInt(toks.get(p++)[1]);
        }
        if (accept("OFFSET")) {
            q.offset = Integer.parseInt(toks.get(p++)[1]);
        }
        // FOR VIEW, FOR REFERENCE and FOR UPDATE are accepted but do nothing here. In Salesforce,
        // FOR UPDATE locks the returned records for the transaction.
        if (accept("FOR")) {
            p++;
        }
        if (accept("ALL")) {
            expect("ROWS");
            q.allRows = true;
        }
        boolean agg = q.items.stream().anyMatch(e -> e.func != null) || !q.groupBy.isEmpty();
        if (agg) {
            for (Expr e : q.items) {
                if (e.func == null && e.sub == null && q.groupBy.stream().noneMatch(g -> g.path.text.equalsIgnoreCase(e.path.text))) {
                    throw located("MALFORMED_QUERY", "Field must be grouped or aggregated: " + e.path.leaf.name, e.pos, "MalformedQueryFault");
                }
            }
        }
        return q;
    }

    private Expr parseOperand(Query q) {
        Expr e = new Expr();
        e.pos = tokPos.get(p);
        if (!kind().equals("id")) {
            throw malformed("unexpected token: '" + cur() + "'");
        }
        String name = toks.get(p++)[1];
        if (accept("(")) {
            e.func = name.toUpperCase();
            if (!peek(")")) {
                e.path = path(q.obj, toks.get(p++)[1], e.pos);
            }
            expect(")");
        } else {
            e.path = path(q.obj, name, e.pos);
        }
        return e;
    }

    private Path path(Obj o, String dotted, int pos) {
        Path pa = new Path();
        pa.text = dotted;
        pa.pos = pos;
        String[] segs = dotted.split("\\.");
        int start = segs.length > 1 && segs[0].equalsIgnoreCase(o.name) ? 1 : 0;
        Obj cur = o;
        for (int i = start; i < segs.length - 1; i++) {
            Field ref = null;
            for (Field f : cur.fields.values()) {
                if (segs[i].equalsIgnoreCase(f.relationshipName)) {
                    ref = f;
                }
            }
            if (ref == null) {
                throw located("INVALID_FIELD", "Didn't understand relationship '" + segs[i] + "' in field path. If you are attempting to use a custom relationship, be sure to append the '__r' after the custom relationship name. Please reference your WSDL or the describe call for the appropriate names.", pos, "InvalidFieldFault");
            }
            pa.refs.add(ref);
            cur = org.obj(ref.referenceTo.get(0));
        }
        pa.leaf = cur.field(segs[segs.length - 1]);
        if (pa.leaf == null) {
            throw located("INVALID_FIELD", "No such column '" + segs[segs.length - 1] + "' on entity '" + cur.name + "'. If you are attempting to use a custom field, be sure to append the '__c' after the custom field name. Please reference your WSDL or the describe call for the appropriate names.", pos, "InvalidFieldFault");
        }
        return pa;
    }

    private Cond parseOr(Query q) {
        List<Cond> parts = new ArrayList<>(List.of(parseAnd(q)));
        while (accept("OR")) {
            parts.add(parseAnd(q));
        }
        return parts.size() == 1 ? parts.get(0) : row -> parts.stream().anyMatch(c -> c.test(row));
    }

    private Cond parseAnd(Query q) {
        List<Cond> parts = new ArrayList<>(List.of(parseNot(q)));
        while (accept("AND")) {
            parts.add(parseNot(q));
        }
        return parts.size() == 1 ? parts.get(0) : row -> parts.stream().allMatch(c -> c.test(row));
    }

    private Cond parseNot(Query q) {
        if (accept("NOT")) {
            Cond c = parseNot(q);
            return row -> !c.test(row);
        }
        if (accept("(")) {
            Cond c = parseOr(q);
            expect(")");
            return c;
        }
        Expr left = parseOperand(q);
        Function<Object, Object> get = row -> value(q, left, row);
        boolean not = accept("NOT");
        String op = cur().toUpperCase();
        p++;
        if (op.equals("IN") || op.equals("INCLUDES") || op.equals("EXCLUDES")) {
            expect("(");
            Collection<Object> vals;
            if (peek("SELECT")) {
                Query sub = parseQuery(null);
                Result r = run(sub);
                vals = new ArrayList<>();
                Expr only = sub.items.get(0);
                for (Map<String, Object> row : r.rows) {
                    vals.add(leafOf(row, only.path));
                }
            } else {
                vals = new ArrayList<>();
                do {
                    vals.add(literal(left));
                } while (accept(","));
            }
            expect(")");
            Collection<Object> set = vals;
            if (!op.equals("IN")) {
                boolean inc = op.equals("INCLUDES");
                return row -> {
                    Object v = get.apply(row);
                    List<String> have = v == null ? List.of() : List.of(((String) v).split(";"));
                    boolean any = set.stream().anyMatch(s -> List.of(String.valueOf(s).split(";")).stream()
                            .allMatch(one -> have.stream().anyMatch(h -> h.equalsIgnoreCase(one))));
                    return inc == any;
                };
            }
            return row -> {
                Object v = get.apply(row);
                boolean in = v != null && set.stream().anyMatch(s -> eq(v, s));
                return not != in;
            };
        }
        if (!op.matches("=|!=|<>|<|>|<=|>=|LIKE")) {
            p--;
            throw malformed("unexpected token: '" + cur() + "'");
        }
        Object lit = literal(left);
        if (op.equals("LIKE")) {
            Pattern pat = Pattern.compile(Pattern.quote(String.valueOf(lit)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            return row -> {
                Object v = get.apply(row);
                return not != (v != null && pat.matcher(String.valueOf(v)).matches());
            };
        }
        return row -> not != compare(get.apply(row), op, lit);
    }

    /** A literal on the right of an operator, checked against the left field's type. */
    private Object literal(Expr left) {
        String k = kind(), t = cur();
        int pos = tokPos.get(p);
        p++;
        String ft = left.path == null || left.func != null && !left.func.matches("MIN|MAX") ? "double" : left.path.leaf.type;
        Object v;
        if (k.equals("str")) {
            v = t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
            if (ft.matches("date|datetime|boolean|int|double|currency|percent")) {
                throw located("INVALID_FIELD", "value of filter criterion for field '" + left.path.leaf.name + "' must be of type "
                        + ft.replace("datetime", "dateTime") + " and should not be enclosed in quotes", pos, "InvalidFieldFault");
            }
            if (ft.matches("id|reference") && Org.isId((String) v)) {
                v = Org.to18((String) v);
            }
        } else if (k.equals("num")) {
            v = new BigDecimal(t);
        } else if (k.equals("date")) {
            v = t.length() == 10 && ft.equals("date") ? LocalDate.parse(t) : t.length() == 10 ? new Range(LocalDate.parse(t), LocalDate.parse(t).plusDays(1)) : Org.parseInstant(t);
        } else if (t.equalsIgnoreCase("null")) {
            v = null;
        } else if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            v = Boolean.valueOf(t.toLowerCase());
        } else if (k.equals("id")) {
            v = dateLiteral(t);
            if (v == null) {
                p--;
                throw malformed("unexpected token: '" + t + "'");
            }
        } else {
            p--;
            throw malformed("unexpected token: '" + t + "'");
        }
        if (v instanceof Range && !ft.matches("date|datetime")) {
            throw located("INVALID_FIELD", "value of filter criterion for field '" + left.path.leaf.name + "' must be of type " + ft + " and should not be enclosed in quotes", pos, "InvalidFieldFault");
        }
        return v;
    }

    private static Range dateLiteral(String t) {
        // Date literals are computed from the current UTC date, and weeks always start on Sunday.
        // In Salesforce, they follow the user's time zone, and the week start follows the user's
        // locale.
        LocalDate d = LocalDate.now(ZoneOffset.UTC);
        String[] kv = t.toUpperCase().split(":");
        int n = kv.length > 1 ? Integer.parseInt(kv[1]) : 0;
        LocalDate wk = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)), mo = d.withDayOfMonth(1), yr = d.withDayOfYear(1);
        return switch (kv[0]) {
            case "TODAY" -> new Range(d, d.plusDays(1));
            case "YESTERDAY" -> new Range(d.minusDays(1), d);
            case "TOMORROW" -> new Range(d.plusDays(1), d.plusDays(2));
            case "THIS_WEEK" -> new Range(wk, wk.plusWeeks(1));
            case "LAST_WEEK" -> new Range(wk.minusWeeks(1), wk);
            case "NEXT_WEEK" -> new Range(wk.plusWeeks(1), wk.plusWeeks(2));
            case "THIS_MONTH" -> new Range(mo, mo.plusMonths(1));
            case "LAST_MONTH" -> new Range(mo.minusMonths(1), mo);
            case "NEXT_MONTH" -> new Range(mo.plusMonths(1), mo.plusMonths(2));
            case "THIS_YEAR" -> new Range(yr, yr.plusYears(1));
            case "LAST_YEAR" -> new Range(yr.minusYears(1), yr);
            case "NEXT_YEAR" -> new Range(yr.plusYears(1), yr.plusYears(2));
            case "LAST_90_DAYS" -> new Range(d.minusDays(90), d.plusDays(1));
            case "NEXT_90_DAYS" -> new Range(d.plusDays(1), d.plusDays(91));
            case "LAST_N_DAYS" -> new Range(d.minusDays(n), d.plusDays(1));
            case "NEXT_N_DAYS" -> new Range(d.plusDays(1), d.plusDays(n + 1));
            case "N_DAYS_AGO" -> new Range(d.minusDays(n), d.minusDays(n - 1));
            case "LAST_N_MONTHS" -> new Range(mo.minusMonths(n), mo);
            case "NEXT_N_MONTHS" -> new Range(mo.plusMonths(1), mo.plusMonths(n + 1));
            case "LAST_N_YEARS" -> new Range(yr.minusYears(n), yr);
            // Any literal not listed here, such as THIS_QUARTER, LAST_N_WEEKS or a fiscal literal,
            // gives null and then a MALFORMED_QUERY error. Salesforce accepts these literals.
            default -> null;
        };
    }

    // ---------------------------------------------------------------- evaluation

    private Result run(Query q) {
        List<Map<String, Object>> recs = new ArrayList<>();
        for (Map<String, Object> r : org.rows(q.obj, q.allRows)) {
            if (q.where == null || q.where.test(r)) {
                recs.add(r);
            }
        }
        return finish(q, recs);
    }

    private Result finish(Query q, List<Map<String, Object>> recs) {
        Result res = new Result();
        boolean agg = q.items.stream().anyMatch(e -> e.func != null) || !q.groupBy.isEmpty();
        if (q.items.size() == 1 && "COUNT".equals(q.items.get(0).func) && q.items.get(0).path == null && q.groupBy.isEmpty()) {
            res.countOnly = true;
            res.totalSize = recs.size();
            return res;
        }
        List<Object> units = new ArrayList<>();
        if (agg) {
            Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
            for (Map<String, Object> r : recs) {
                List<Object> key = new ArrayList<>();
                for (Expr g : q.groupBy) {
                    Object v = get(r, g.path);
                    key.add(v instanceof String ? ((String) v).toLowerCase() : v);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            if (groups.isEmpty() && q.groupBy.isEmpty()) {
                groups.put(List.of(), new ArrayList<>());
            }
            for (List<Map<String, Object>> g : groups.values()) {
                if (q.having == null || q.having.test(g)) {
                    units.add(g);
                }
            }
        } else {
            units.addAll(recs);
        }
        if (!q.order.isEmpty()) {
            units.sort((a, b) -> {
                for (Order o : q.order) {
                    Object va = value(q, o.expr, a), vb = value(q, o.expr, b);
                    if (va == null || vb == null) {
                        if (va != vb) {
                            return (va == null) == o.nullsLast ? 1 : -1;
                        }
                        continue;
                    }
                    int c = cmp(va, vb);
                    if (c != 0) {
                        return o.desc ? -c : c;
                    }
                }
                return 0;
            });
        }
        int from = Math.min(q.offset == null ? 0 : q.offset, units.size());
        int to = q.limit == null ? units.size() : Math.min(units.size(), from + q.limit);
        for (Object u : units.subList(from, to)) {
            res.rows.add(agg ? aggRow(q, u) : project(q, u));
        }
        res.totalSize = res.rows.size();
        return res;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> aggRow(Query q, Object group) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("attributes", attrs("AggregateResult", null));
        int n = 0;
        for (Expr e : q.items) {
            String key = e.alias != null ? e.alias : e.func != null ? "expr" + n : e.path.leaf.name;
            if (e.func != null && e.alias == null) {
                n++;
            }
            row.put(key, value(q, e, group));
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> project(Query q, Object u) {
        Map<String, Object> rec = (Map<String, Object>) u;
        Map<String, Object> out = node(rec);
        for (Expr e : q.items) {
            if (e.sub != null) {
                Query s = e.sub;
                List<Map<String, Object>> kids = new ArrayList<>();
                for (Map<String, Object> c : org.rows(s.obj, q.allRows)) {
                    if (rec.get("Id").equals(c.get(s.childField.name)) && (s.where == null || s.where.test(c))) {
                        kids.add(c);
                    }
                }
                Result r = finish(s, kids);
                out.put(s.from.equalsIgnoreCase(s.childField.childName) ? s.childField.childName : s.from, r.rows.isEmpty() ? null : new Sub(r.rows));
                continue;
            }
            Map<String, Object> at = out;
            Map<String, Object> src = rec;
            for (Field ref : e.path.refs) {
                Object id = src == null ? null : src.get(ref.name);
                Map<String, Object> parent = id == null ? null : org.find((String) id);
                if (parent == null) {
                    at.putIfAbsent(ref.relationshipName, null);
                    at = null;
                    break;
                }
                Object existing = at.get(ref.relationshipName);
                if (!(existing instanceof Map)) {
                    existing = node(parent);
                    at.put(ref.relationshipName, existing);
                }
                at = (Map<String, Object>) existing;
                src = parent;
            }
            if (at != null) {
                Obj srcObj = org.obj(org.typeOf(src));
                Field leaf = srcObj.field(e.path.leaf.name);
                if (leaf != null) {
                    at.put(leaf.name, src.get(leaf.name));
                }
            }
        }
        return out;
    }

    private Map<String, Object> node(Map<String, Object> rec) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("attributes", attrs(org.typeOf(rec), (String) rec.get("Id")));
        return n;
    }

    static Map<String, Object> attrs(String type, String id) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("type", type);
        if (id != null) {
            a.put("url", "/services/data/v" + SfServer.API + "/sobjects/" + type + "/" + id);
        }
        return a;
    }

    @SuppressWarnings("unchecked")
    private Object leafOf(Map<String, Object> row, Path pa) {
        Map<String, Object> at = row;
        for (Field ref : pa.refs) {
            Object n = at.get(ref.relationshipName);
            if (!(n instanceof Map)) {
                return null;
            }
            at = (Map<String, Object>) n;
        }
        return at.get(pa.leaf.name);
    }

    /** An expression's value for a record, or (aggregates) for a group of records. */
    @SuppressWarnings("unchecked")
    private Object value(Query q, Expr e, Object unit) {
        if (!(unit instanceof List)) {
            return get((Map<String, Object>) unit, e.path);
        }
        List<Map<String, Object>> g = (List<Map<String, Object>>) unit;
        if (e.func == null) {
            return g.isEmpty() ? null : get(g.get(0), e.path);
        }
        List<Object> vals = new ArrayList<>();
        for (Map<String, Object> r : g) {
            Object v = e.path == null ? 1 : get(r, e.path);
            if (v != null) {
                vals.add(v);
            }
        }
        switch (e.func) {
            case "COUNT":
                return vals.size();
            case "COUNT_DISTINCT":
                return (int) vals.stream().map(v -> v instanceof String ? ((String) v).toLowerCase() : v).distinct().count();
            case "SUM":
            case "AVG":
                if (vals.isEmpty()) {
                    return null;
                }
                double sum = vals.stream().mapToDouble(v -> ((Number) v).doubleValue()).sum();
                return e.func.equals("SUM") ? sum : sum / vals.size();
            default:
                return vals.stream().min((a, b) -> e.func.equals("MIN") ? cmp(a, b) : cmp(b, a)).orElse(null);
        }
    }

    private Object get(Map<String, Object> rec, Path pa) {
        Map<String, Object> at = rec;
        for (Field ref : pa.refs) {
            Object id = at.get(ref.name);
            at = id == null ? null : org.find((String) id);
            if (at == null) {
                return null;
            }
        }
        return at.get(pa.leaf.name);
    }

    // ---------------------------------------------------------------- comparisons

    static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (b instanceof Range r) {
            LocalDate d = a instanceof Instant ? ((Instant) a).atZone(ZoneOffset.UTC).toLocalDate() : (LocalDate) a;
            return !d.isBefore(r.start) && d.isBefore(r.end);
        }
        if (a instanceof String && b instanceof String) {
            String x = (String) a, y = (String) b;
            return x.length() == 15 && y.length() == 18 && Org.isId(x) ? Org.to18(x).equals(y) : x.equalsIgnoreCase(y);
        }
        return cmp(a, b) == 0;
    }

    private static boolean compare(Object a, String op, Object b) {
        switch (op) {
            case "=":
                return eq(a, b);
            case "!=":
            case "<>":
                return !eq(a, b);
            default:
                if (a == null || b == null) {
                    return false;
                }
                if (b instanceof Range r) {
                    Instant s = r.start.atStartOfDay().toInstant(ZoneOffset.UTC), e = r.end.atStartOfDay().toInstant(ZoneOffset.UTC);
                    Instant x = a instanceof Instant ? (Instant) a : ((LocalDate) a).atStartOfDay().toInstant(ZoneOffset.UTC);
                    return switch (op) {
                        case "<" -> x.isBefore(s);
                        case "<=" -> x.isBefore(e);
                        case ">" -> !x.isBefore(e);
                        default -> !x.isBefore(s);
                    };
                }
                int c = cmp(a, b);
                return switch (op) {
                    case "<" -> c < 0;
                    case "<=" -> c <= 0;
                    case ">" -> c > 0;
                    default -> c >= 0;
                };
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int cmp(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Instant && b instanceof LocalDate) {
            b = ((LocalDate) b).atStartOfDay().toInstant(ZoneOffset.UTC);
        }
        if (a instanceof String || b instanceof String || a.getClass() != b.getClass()) {
            return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        }
        return ((Comparable) a).compareTo(b);
    }
}
