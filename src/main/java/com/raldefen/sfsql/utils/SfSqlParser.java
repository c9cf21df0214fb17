/*
 * The constructor turns the whole source into a token list and records comment ranges, throwing on
 * lexical errors. parseModel then walks that list with the cursor pos, building one Statement per
 * statement by recursive descent. Each statement's text is cut from the source between its first
 * and last tokens, with comments blanked, and handed to setSource. A SELECT keeps its list, FROM
 * and WHERE as trees, while the later clauses are checked and stored only as respaced text.
 * Conditions become And, Or, Not and SoqlPredicateEntry trees, and every error carries the offset,
 * line and column of the token at fault.
 */
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.And;
import com.raldefen.sfsql.sfsql.BindValue;
import com.raldefen.sfsql.sfsql.BooleanValue;
import com.raldefen.sfsql.sfsql.DatetimeValue;
import com.raldefen.sfsql.sfsql.DecimalValue;
import com.raldefen.sfsql.sfsql.DeleteStatement;
import com.raldefen.sfsql.sfsql.DmlStatement;
import com.raldefen.sfsql.sfsql.FieldValue;
import com.raldefen.sfsql.sfsql.FormulaValue;
import com.raldefen.sfsql.sfsql.IntValue;
import com.raldefen.sfsql.sfsql.ListValue;
import com.raldefen.sfsql.sfsql.Model;
import com.raldefen.sfsql.sfsql.Not;
import com.raldefen.sfsql.sfsql.NullValue;
import com.raldefen.sfsql.sfsql.Operator;
import com.raldefen.sfsql.sfsql.Or;
import com.raldefen.sfsql.sfsql.PurgeStatement;
import com.raldefen.sfsql.sfsql.SoqlAliasedStatement;
import com.raldefen.sfsql.sfsql.SoqlBinaryExpression;
import com.raldefen.sfsql.sfsql.SoqlExpressionField;
import com.raldefen.sfsql.sfsql.SoqlFromClause;
import com.raldefen.sfsql.sfsql.SoqlPredicateEntry;
import com.raldefen.sfsql.sfsql.SoqlPredicateExpression;
import com.raldefen.sfsql.sfsql.SoqlSelectClause;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlSobjectAliasableField;
import com.raldefen.sfsql.sfsql.SoqlSobjectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.SoqlValue;
import com.raldefen.sfsql.sfsql.SoqlWhereClause;
import com.raldefen.sfsql.sfsql.SoslStatement;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.StringValue;
import com.raldefen.sfsql.sfsql.SubqueryValue;
import com.raldefen.sfsql.sfsql.UndeleteStatement;
import com.raldefen.sfsql.sfsql.UpdateExpression;
import com.raldefen.sfsql.sfsql.UpdateStatement;
import com.raldefen.sfsql.sfsql.UpdateValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hand-written tokenizer and recursive-descent parser for the SOQL, SOSL and DML scripts of the
 * query editor. Statements are separated by ';' or simply follow each other; their texts leave out
 * the comments (line and block comments).
 */
class SfSqlParser {
	/**
	 * Token type codes; EOF is always the single last token, so lookahead never runs off the list.
	 */
	private static final int IDENT = 0, NUMBER = 1, STRING = 2, DATE = 3, SYM = 4, BRACE = 5, FORMULA = 6, EOF = 7;
	/**
	 * Matches a date with an optional time, seconds, fraction and zone; it is tried before
	 * NUMBER_PATTERN so the number at its start is not cut short.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?)?");
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+(\\.\\d+)?");
	/**
	 * Relative date words that are valid as a condition value on their own, matched against a
	 * whole identifier token.
	 */
	private static final Pattern DATE_LITERAL = Pattern.compile("(?i)yesterday|today|tomorrow|(last|this|next)_(week|month|quarter|year|fiscal_quarter|fiscal_year|90_days)");
	/**
	 * Relative date words that need :n after them; conditionValue joins the word, the colon and
	 * the number into one value text.
	 */
	private static final Pattern DATE_N_LITERAL = Pattern.compile("(?i)((last|next)_n_(days|weeks|months|quarters|years|fiscal_quarters|fiscal_years))|n_(days|weeks|months|quarters|years|fiscal_quarters|fiscal_years)_ago");
	/**
	 * Three letters directly followed by a number, which the tokenizer reads as one identifier;
	 * conditionValue treats it as a currency amount.
	 */
	private static final Pattern CURRENCY = Pattern.compile("[A-Za-z]{3}\\d+(\\.\\d+)?");
	/**
	 * Words that may begin a statement; statement() accepts one as the end of the previous
	 * statement, so ';' is optional between statements.
	 */
	private static final Set<String> STATEMENTS = Set.of("select", "update", "delete", "undelete", "purge", "find");
	/** Words that end a FROM object or a select item, so they are never taken as an alias. */
	private static final Set<String> RESERVED = Set.of("select", "update", "delete", "undelete", "purge", "find", "from",
			"where", "with", "group", "having", "order", "limit", "offset", "for", "all", "using");

	/**
	 * One lexeme with its exact source text and its start and end offsets, which span, error
	 * positions and statement texts use.
	 */
	private static class Token {
		final int type;
		final String text;
		final int start;
		final int end;

		Token(int type, String text, int start, int end) {
			this.type = type;
			this.text = text;
			this.start = start;
			this.end = end;
		}
	}

	private final String src;
	private final List<Token> tokens = new ArrayList<>();
	/** Start and end offsets of the comments, which the server does not take. */
	private final List<int[]> comments = new ArrayList<>();
	/**
	 * Index of the next unread token; it never moves past EOF because next() stops there.
	 */
	private int pos;

	/**
	 * Tokenizing is done at once, so lexical errors are thrown from the constructor; null is read
	 * as empty and yields only EOF, which gives a model without statements.
	 */
	SfSqlParser(String src) {
		this.src = src == null ? "" : src;
		tokenize();
	}

	// ---- tokenizer

	private void tokenize() {
		// Each branch consumes one token or comment; comment ranges are recorded in source order,
		// which withoutComments relies on.
		int i = 0, n = src.length();
		while (i < n) {
			char c = src.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (src.startsWith("//", i) || src.startsWith("--", i)) {
				// A line comment ends before the newline, or at the end of the text; the newline
				// is then skipped as whitespace.
				int e = src.indexOf('\n', i);
				i = e < 0 ? n : e;
				comments.add(new int[] { start, i });
			} else if (src.startsWith("/*", i)) {
				int e = src.indexOf("*/", i + 2);
				if (e < 0) {
					throw error(i, "unterminated comment");
				}
				i = e + 2;
				comments.add(new int[] { start, i });
			} else if (Character.isLetter(c) || c == '_' || c == '*') {
				// Identifiers take dots and stars too, so a path such as Account.Owner.Name or a
				// wildcard such as *__c is one token.
				while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_.*".indexOf(src.charAt(i)) >= 0)) {
					i++;
				}
				// Skips whitespace so that formula (...) is recognized as well as formula(...).
				int j = i;
				while (j < n && Character.isWhitespace(src.charAt(j))) {
					j++;
				}
				// formula(...) holds an expression of the formula language, taken as raw text
				boolean formula = src.substring(start, i).equalsIgnoreCase("formula") && j < n && src.charAt(j) == '(';
				// For a formula the token reaches through its matching ')', e.g.
				// formula(len(Name)) is one FORMULA token.
				i = formula ? skipFormula(start, j) : i;
				add(formula ? FORMULA : IDENT, start, i);
			} else if (Character.isDigit(c)) {
				// A date is tried first; otherwise NUMBER_PATTERN always matches because c is a
				// digit, so m.end() is valid either way.
				Matcher m = DATE_PATTERN.matcher(src).region(i, n);
				boolean date = m.lookingAt();
				if (!date) {
					m = NUMBER_PATTERN.matcher(src).region(i, n);
					m.lookingAt();
				}
				// Numbers carry no sign; number() joins a preceding '+' or '-' symbol.
				add(date ? DATE : NUMBER, start, i = m.end());
			} else if (c == '\'' || c == '{') {
				char close = c == '{' ? '}' : '\'';
				// A backslash skips the next character, so an escaped quote or brace does not end
				// the token.
				for (i++; i < n && src.charAt(i) != close; i++) {
					if (src.charAt(i) == '\\') {
						i++;
					}
				}
				if (i >= n) {
					throw error(start, c == '{' ? "unterminated {...} search term" : "unterminated string");
				}
				// The pre-increment includes the closing quote or brace in the token.
				add(c == '{' ? BRACE : STRING, start, ++i);
			} else if (i + 1 < n && Set.of("!=", "<>", "<=", ">=").contains(src.substring(i, i + 2))) {
				// Two-character operators are checked before single characters, so <= is not read
				// as < then =.
				add(SYM, start, i += 2);
			} else if ("=<>(),;:+-".indexOf(c) >= 0) {
				add(SYM, start, ++i);
			} else {
				throw error(i, "unexpected character '" + c + "'");
			}
		}
		// EOF sits at offset n, so an error at the end points just past the text.
		add(EOF, n, n);
	}

	/**
	 * Starts at the '(' after the formula keyword and returns the offset after its matching ')';
	 * quoted parts are skipped to the next same quote, so parentheses inside them are not counted.
	 */
	private int skipFormula(int start, int i) {
		int depth = 0;
		for (int n = src.length(); i < n; i++) {
			char c = src.charAt(i);
			if (c == '\'' || c == '"') {
				int e = src.indexOf(c, i + 1);
				if (e < 0) {
					// An unclosed quote stops the scan and falls through to the error.
					break;
				}
				i = e;
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i + 1;
			}
		}
		throw error(start, "unterminated formula(...)");
	}

	private void add(int type, int start, int end) {
		tokens.add(new Token(type, src.substring(start, end), start, end));
	}

	private SfSqlParseException error(int offset, String message) {
		int line = 1, lineStart = 0;
		for (int i = 0; i < offset && i < src.length(); i++) {
			if (src.charAt(i) == '\n') {
				line++;
				lineStart = i + 1;
			}
		}
		return new SfSqlParseException(message, offset, line, offset - lineStart + 1);
	}

	// ---- token helpers

	private Token peek() {
		return tokens.get(pos);
	}

	private Token peek(int k) {
		// Lookahead clamps to the last token, so peeking past the end yields EOF.
		return tokens.get(Math.min(pos + k, tokens.size() - 1));
	}

	private Token next() {
		Token t = tokens.get(pos);
		// Staying on EOF lets callers call next() repeatedly at the end.
		if (t.type != EOF) {
			pos++;
		}
		return t;
	}

	private static boolean isKw(Token t, String kw) {
		return t.type == IDENT && t.text.equalsIgnoreCase(kw);
	}

	private boolean isKw(String kw) {
		return isKw(peek(), kw);
	}

	private static boolean isSym(Token t, String sym) {
		return t.type == SYM && t.text.equals(sym);
	}

	private boolean isSym(String sym) {
		return isSym(peek(), sym);
	}

	private boolean acceptKw(String kw) {
		// next() never returns null, so this consumes the keyword and yields true exactly when it
		// matched, ignoring case.
		return isKw(kw) && next() != null;
	}

	private boolean acceptSym(String sym) {
		return isSym(sym) && next() != null;
	}

	private void expectKw(String kw) {
		if (!acceptKw(kw)) {
			throw unexpected(kw.toUpperCase());
		}
	}

	/**
	 * Tries each keyword in turn and returns the one consumed, spelled as the caller gave it.
	 */
	private String expectKws(String... kws) {
		for (String kw : kws) {
			if (acceptKw(kw)) {
				return kw;
			}
		}
		throw unexpected(String.join(" or ", kws).toUpperCase());
	}

	private void expectSym(String sym) {
		if (!acceptSym(sym)) {
			throw unexpected("'" + sym + "'");
		}
	}

	private String ident(String what) {
		if (peek().type != IDENT) {
			throw unexpected(what);
		}
		return next().text;
	}

	private boolean isAlias() {
		// Any identifier outside RESERVED counts, e.g. in FROM Account a WHERE it takes a but
		// stops at WHERE.
		return peek().type == IDENT && !RESERVED.contains(peek().text.toLowerCase());
	}

	private SfSqlParseException unexpected(String expected) {
		Token t = peek();
		// Points at the offending token, or reports the end when only EOF is left.
		return error(t.start, "expected " + expected + " but " + (t.type == EOF ? "reached the end" : "found '" + t.text + "'"));
	}

	/** Source tokens from..to-1 joined with single spaces, none inside parentheses or before commas. */
	private String span(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			Token t = tokens.get(i), p = i > from ? tokens.get(i - 1) : null;
			// A space goes where the source had a gap or after a comma, but never before ')' or
			// ',' or after '('; e.g. COUNT( Id ),Name prints as COUNT(Id), Name.
			if (p != null && (p.end < t.start || isSym(p, ",")) && !isSym(t, ")") && !isSym(t, ",") && !isSym(p, "(")) {
				sb.append(' ');
			}
			sb.append(t.text);
		}
		return sb.toString();
	}

	private static <T extends SoqlValue> T value(T value, String text) {
		// The value keeps its exact source spelling as text, and the caller's type is returned.
		value.setText(text);
		return value;
	}

	// ---- statements

	Model parseModel() {
		Model model = new Model();
		while (true) {
			// Stray semicolons, a trailing one included, produce no statement.
			while (acceptSym(";")) {
				// empty statements
			}
			if (peek().type == EOF) {
				return model;
			}
			model.getStatements().add(statement());
		}
	}

	private Statement statement() {
		Token first = peek();
		Statement stmt;
		if (isKw("select")) {
			stmt = select();
		} else if (isKw("find")) {
			// A SOSL search is not parsed; every token up to ';' or the end belongs to it, even a
			// following statement keyword.
			while (peek().type != EOF && !isSym(";")) {
				next();
			}
			stmt = new SoslStatement();
		} else if (isKw("update") || isKw("delete") || isKw("undelete") || isKw("purge")) {
			stmt = dml();
		} else {
			throw unexpected("SELECT, UPDATE, DELETE, UNDELETE, PURGE or FIND");
		}
		Token t = peek();
		// A statement may end at the end, at ';' or where another statement keyword begins, so
		// SELECT Id FROM A DELETE FROM B holds two statements.
		if (t.type != EOF && !isSym(";") && !(t.type == IDENT && STATEMENTS.contains(t.text.toLowerCase()))) {
			throw unexpected("the end of the statement");
		}
		// pos - 1 is the last consumed token; each statement consumes at least one, so the index
		// is never negative.
		String text = withoutComments(first.start, tokens.get(pos - 1).end);
		if (stmt instanceof SoslStatement) {
			((SoslStatement) stmt).setText(text);
		}
		// setSource records the current printing, so it must come after the tree, and for SOSL its
		// text, is complete.
		stmt.setSource(text);
		return stmt;
	}

	/** The source between the offsets, each comment inside replaced by a space. */
	private String withoutComments(int start, int end) {
		StringBuilder sb = new StringBuilder();
		int from = start;
		for (int[] c : comments) {
			// Only comments wholly inside the range are blanked, each by one space; source order
			// lets from only move forward.
			if (c[0] > start && c[1] < end) {
				sb.append(src, from, c[0]).append(' ');
				from = c[1];
			}
		}
		return sb.append(src, from, end).toString();
	}

	private SoqlStatement select() {
		// Used for top-level queries, child sub-queries and semi-join sub-queries alike.
		expectKw("select");
		SoqlStatement st = new SoqlStatement();
		SoqlSelectClause select = new SoqlSelectClause();
		do {
			select.getFields().add(selectField());
		} while (acceptSym(","));
		st.setSelectClause(select);
		expectKw("from");
		SoqlFromClause from = new SoqlFromClause();
		from.setObject(ident("an object name"));
		// start marks the FROM alias and USING SCOPE text, which setExtra keeps respaced.
		int start = pos;
		if (isAlias()) {
			next();
		}
		if (acceptKw("using")) {
			expectKw("scope");
			ident("a scope");
		}
		from.setExtra(span(start, pos));
		st.setFromClause(from);
		if (acceptKw("where")) {
			st.setWhereClause(where());
		}
		// The clauses from here to ALL ROWS are checked in this fixed order and stored only as
		// text; one out of order is left unread and then fails the check after the statement or
		// sub-query.
		start = pos;
		if (acceptKw("with")) {
			if (acceptKw("data")) {
				expectKw("category");
				do {
					ident("a data category group");
					expectKws("at", "above", "below", "above_or_below");
					if (acceptSym("(")) {
						do {
							ident("a data category");
						} while (acceptSym(","));
						expectSym(")");
					} else {
						ident("a data category");
					}
				} while (acceptKw("and"));
			} else {
				ident("a WITH filter");
			}
		}
		if (acceptKw("group")) {
			expectKw("by");
			// ROLLUP or CUBE is a wrapper only when '(' follows, so a field with either name still
			// parses as a plain item.
			boolean rollup = (isKw("rollup") || isKw("cube")) && isSym(peek(1), "(");
			if (rollup) {
				next();
				next();
			}
			do {
				// The parsed item is discarded, since the tail is kept as text.
				item(false);
			} while (acceptSym(","));
			if (rollup) {
				expectSym(")");
			}
		}
		if (acceptKw("having")) {
			// The HAVING condition is parsed for syntax only; its tree is dropped.
			condition();
		}
		if (acceptKw("order")) {
			expectKw("by");
			do {
				item(false);
				if (!acceptKw("asc")) {
					acceptKw("desc");
				}
				if (acceptKw("nulls")) {
					expectKws("first", "last");
				}
			} while (acceptSym(","));
		}
		if (acceptKw("limit")) {
			limitValue();
		}
		if (acceptKw("offset")) {
			limitValue();
		}
		if (acceptKw("for")) {
			do {
				expectKws("view", "reference", "update");
			} while (acceptSym(","));
		}
		// Two-token lookahead keeps a following UPDATE statement without ';' from being swallowed.
		if (isKw("update") && (isKw(peek(1), "tracking") || isKw(peek(1), "viewstat"))) {
			next();
			next();
		}
		if (acceptKw("all")) {
			expectKw("rows");
			st.setAllRows(true);
		}
		// The tail is empty when none of these clauses was present.
		st.setTail(span(start, pos));
		return st;
	}

	private void limitValue() {
		// LIMIT and OFFSET take a bind variable or a signed or unsigned number.
		if (acceptSym(":")) {
			ident("a bind variable name");
		} else {
			number("a number");
		}
	}

	private SoqlSelectField selectField() {
		// A parenthesized item is a child sub-query, parsed recursively with its own tail.
		if (acceptSym("(")) {
			SoqlAliasedStatement sub = new SoqlAliasedStatement();
			sub.setStatement(select());
			expectSym(")");
			return sub;
		}
		if (isKw("typeof")) {
			// TYPEOF keeps the whole construct as respaced text; only the polymorphic field is
			// stored apart, and no alias is sought after END.
			int start = pos;
			next();
			SoqlExpressionField f = new SoqlExpressionField();
			f.setFunction("typeof");
			f.setField(ident("a polymorphic field"));
			do {
				expectKw("when");
				ident("an object name");
				expectKw("then");
				fieldList();
			} while (isKw("when"));
			if (acceptKw("else")) {
				fieldList();
			}
			expectKw("end");
			f.setText(span(start, pos));
			return f;
		}
		SoqlSelectField f = item(true);
		// item(true) returns either an aliasable field or an expression field, so the cast in the
		// else branch holds.
		if (isAlias()) {
			if (f instanceof SoqlSobjectAliasableField) {
				((SoqlSobjectAliasableField) f).setAlias(next().text);
			} else {
				((SoqlExpressionField) f).setAlias(next().text);
			}
		}
		return f;
	}

	private void fieldList() {
		do {
			ident("a field name");
		} while (acceptSym(","));
	}

	/** A field path or a function call such as COUNT(Id) or CALENDAR_YEAR(convertTimezone(CreatedDate)). */
	private SoqlSelectField item(boolean select) {
		// The select flag picks the class: aliasable in a SELECT list, plain in conditions, GROUP
		// BY and ORDER BY.
		int start = pos;
		String name = ident("a field name");
		if (!isSym("(")) {
			SoqlSobjectField f = select ? new SoqlSobjectAliasableField() : new SoqlSobjectField();
			f.setName(name);
			return f;
		}
		SoqlExpressionField f = new SoqlExpressionField();
		// The function name is stored lower-case, while the text keeps the source spelling.
		f.setFunction(name.toLowerCase());
		f.setField(args());
		f.setText(span(start, pos));
		return f;
	}

	/** Parses (arg, ...) and returns the argument when it is a single plain field, else null. */
	private String args() {
		expectSym("(");
		String field = null;
		int count = 0;
		if (!acceptSym(")")) {
			do {
				count++;
				// The field is reset for each argument, and a nested call recurses with its result
				// discarded.
				field = null;
				if (peek().type == IDENT) {
					String name = next().text;
					if (isSym("(")) {
						args();
					} else {
						field = name;
					}
				} else if (peek().type == STRING || peek().type == DATE) {
					next();
				} else {
					number("a function argument");
				}
			} while (acceptSym(","));
			expectSym(")");
		}
		// COUNT(Id) gives Id; COUNT(), FORMAT(Amount, 2) and
		// CALENDAR_YEAR(convertTimezone(CreatedDate)) give null, the last because its single
		// argument is a call.
		return count == 1 ? field : null;
	}

	private DmlStatement dml() {
		// statement() has already checked that this is update, delete, undelete or purge, so the
		// final else means purge.
		String kw = next().text.toLowerCase();
		DmlStatement st;
		if (kw.equals("update")) {
			st = new UpdateStatement();
		} else if (kw.equals("delete")) {
			DeleteStatement delete = new DeleteStatement();
			// HARD is optional and allowed only directly after DELETE.
			delete.setHard(acceptKw("hard"));
			st = delete;
		} else {
			st = kw.equals("undelete") ? new UndeleteStatement() : new PurgeStatement();
		}
		if (!(st instanceof UpdateStatement)) {
			// FROM is optional for DELETE, UNDELETE and PURGE; UPDATE names its object directly.
			acceptKw("from");
		}
		st.setObject(ident("an object name"));
		if (st instanceof UpdateStatement) {
			expectKw("set");
			do {
				UpdateExpression expr = new UpdateExpression();
				expr.setField(ident("a field name"));
				expectSym("=");
				// setValue lets a SET copy another field or use formula(...), which a condition
				// value does not accept.
				expr.setValue(setValue());
				((UpdateStatement) st).getUpdateExpressions().add(expr);
			} while (acceptSym(","));
		}
		if (acceptKw("where")) {
			st.setWhereClause(where());
		}
		return st;
	}

	// ---- conditions and values

	private SoqlWhereClause where() {
		SoqlWhereClause where = new SoqlWhereClause();
		where.getExpressions().add(condition());
		return where;
	}

	/**
	 * OR binds loosest, then AND, then NOT; chains fold to the left, e.g. a OR b OR c becomes
	 * Or(Or(a, b), c).
	 */
	private SoqlPredicateExpression condition() {
		SoqlPredicateExpression e = conjunction();
		while (acceptKw("or")) {
			e = binary(new Or(), e, conjunction());
		}
		return e;
	}

	private SoqlPredicateExpression conjunction() {
		SoqlPredicateExpression e = negation();
		while (acceptKw("and")) {
			e = binary(new And(), e, negation());
		}
		return e;
	}

	private static SoqlBinaryExpression binary(SoqlBinaryExpression b, SoqlPredicateExpression left, SoqlPredicateExpression right) {
		b.setLeft(left);
		b.setRight(right);
		return b;
	}

	private SoqlPredicateExpression negation() {
		if (acceptKw("not")) {
			Not not = new Not();
			// NOT takes only the next negation, so NOT a AND b is And(Not(a), b).
			not.setExpression(negation());
			return not;
		}
		if (acceptSym("(")) {
			// Parentheses only group: the inner expression is returned without a wrapper node.
			SoqlPredicateExpression e = condition();
			expectSym(")");
			return e;
		}
		SoqlPredicateEntry entry = new SoqlPredicateEntry();
		entry.setSource(item(false));
		Operator op = operator();
		entry.setOperator(op);
		entry.setValue(conditionValue(op));
		return entry;
	}

	private Operator operator() {
		Token t = peek();
		// Symbol operators are checked first; any other symbol falls through to the keyword forms
		// and then to the error.
		Operator op = t.type != SYM ? null : switch (t.text) {
			case "=" -> Operator.EQUALS;
			case "!=", "<>" -> Operator.NOT_EQUALS;
			case "<" -> Operator.LESS_THAN;
			case "<=" -> Operator.LESS_THAN_EQUALS_TO;
			case ">" -> Operator.GREATER_THAN;
			case ">=" -> Operator.GREATER_THAN_EQUALS_TO;
			default -> null;
		};
		if (op != null) {
			next();
			return op;
		}
		// NOT must be followed by IN here; other NOT forms are rejected.
		if (acceptKw("not")) {
			expectKw("in");
			return Operator.NOT_IN;
		}
		for (Operator o : new Operator[] { Operator.LIKE, Operator.IN, Operator.INCLUDES, Operator.EXCLUDES }) {
			// Each remaining operator is matched, ignoring case, against its literal.
			if (acceptKw(o.getLiteral())) {
				return o;
			}
		}
		throw unexpected("a comparison operator");
	}

	private SoqlValue conditionValue(Operator op) {
		// Only set operators accept a parenthesized list or sub-query; the others go straight to
		// the scalar forms below.
		if (op == Operator.IN || op == Operator.NOT_IN || op == Operator.INCLUDES || op == Operator.EXCLUDES) {
			// Two-token lookahead tells a sub-query from a list of values.
			if (isSym("(") && isKw(peek(1), "select")) {
				next();
				SubqueryValue sub = new SubqueryValue();
				sub.setStatement(select());
				expectSym(")");
				return sub;
			}
			if (acceptSym("(")) {
				ListValue list = new ListValue();
				do {
					// Items are parsed with a null operator, so they are scalars and cannot nest
					// lists or sub-queries.
					list.getValues().add(conditionValue(null));
				} while (acceptSym(","));
				expectSym(")");
				return list;
			}
		}
		Token t = peek();
		if (t.type == DATE) {
			return value(new DatetimeValue(), next().text);
		}
		// A bind variable keeps its colon in the text, e.g. :ids.
		if (acceptSym(":")) {
			return value(new BindValue(), ":" + ident("a bind variable name"));
		}
		// null, true and false are left to literal(); other identifiers are tried as relative
		// dates, then as currency amounts.
		if (t.type == IDENT && !isKw("null") && !isKw("true") && !isKw("false")) {
			if (DATE_LITERAL.matcher(t.text).matches()) {
				return value(new DatetimeValue(), next().text);
			}
			if (DATE_N_LITERAL.matcher(t.text).matches()) {
				next();
				expectSym(":");
				// Word, colon and number are joined without spaces, e.g. LAST_N_DAYS : 7 becomes
				// LAST_N_DAYS:7.
				return value(new DatetimeValue(), t.text + ":" + number("a number"));
			}
			if (CURRENCY.matcher(t.text).matches()) {
				return value(new DecimalValue(), next().text);
			}
		}
		// Anything else must be a string, null, boolean or number, or literal() throws.
		return literal();
	}

	/** The value of SET field = value: a literal, another field or formula(...). */
	private UpdateValue setValue() {
		Token t = peek();
		if (t.type == FORMULA) {
			return value(new FormulaValue(), next().text);
		}
		// Any other identifier is a field to copy, e.g. SET Description = Name.
		if (t.type == IDENT && !isKw("null") && !isKw("true") && !isKw("false")) {
			return value(new FieldValue(), next().text);
		}
		return literal();
	}

	private UpdateValue literal() {
		Token t = peek();
		if (t.type == STRING) {
			return value(new StringValue(), next().text);
		}
		if (isKw("null")) {
			return value(new NullValue(), next().text);
		}
		if (isKw("true") || isKw("false")) {
			return value(new BooleanValue(), next().text);
		}
		String number = number("a value");
		// Integer.parseInt picks the class: 42 and -5 become IntValue, while 3.5, or 3000000000
		// beyond int range, falls back to DecimalValue.
		try {
			Integer.parseInt(number);
			return value(new IntValue(), number);
		} catch (NumberFormatException e) {
			return value(new DecimalValue(), number);
		}
	}

	private String number(String what) {
		// A '+' or '-' symbol just before a number is its sign; a sign with no number after it is
		// rejected in the caller's wording.
		boolean signed = isSym("-") || isSym("+");
		if (peek(signed ? 1 : 0).type != NUMBER) {
			throw unexpected(what);
		}
		// Operands are evaluated left to right, so sign and digits join without a space, e.g. - 5
		// gives -5.
		return signed ? next().text + next().text : next().text;
	}
}
