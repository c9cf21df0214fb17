// Stand-in for org.eclipse.tm4e (TextMate support), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.tm4e.ui.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.tm4e.core.grammar.IGrammar;

/**
 * Simple colouring in place of TextMate tokenizing: strings, comments and keywords for SQL- and
 * Java-like scopes, strings for JSON, comments for XML. A null grammar leaves the text plain.
 */
public class TMPresentationReconciler extends PresentationReconciler {
	private static final String[] SQL_KEYWORDS = { "select", "from", "where", "and", "or", "not", "in", "like",
			"order", "by", "group", "having", "limit", "offset", "asc", "desc", "nulls", "first", "last", "null",
			"true", "false", "with", "includes", "excludes", "typeof", "when", "then", "else", "end", "using",
			"scope", "find", "returning", "insert", "update", "delete", "into", "values", "set", "join", "on",
			"as", "is", "distinct", "count" };
	private static final String[] JAVA_KEYWORDS = { "abstract", "boolean", "break", "case", "catch", "class",
			"continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "for", "if",
			"implements", "import", "instanceof", "int", "interface", "long", "new", "null", "package",
			"private", "protected", "public", "return", "static", "super", "switch", "this", "throw", "throws",
			"true", "false", "try", "void", "while", "global", "override", "virtual", "with", "without",
			"sharing", "trigger", "insert", "update", "upsert", "delete" };

	private final RuleBasedScanner scanner = new RuleBasedScanner();
	private ITextViewer viewer;

	public TMPresentationReconciler() {
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
		setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
	}

	@Override
	public void install(ITextViewer viewer) {
		super.install(viewer);
		this.viewer = viewer;
	}

	@Override
	public void uninstall() {
		super.uninstall();
		viewer = null;
	}

	/** Switches the colouring rules to the grammar's scope and recolours the whole text. */
	public void setGrammar(IGrammar grammar) {
		// A scope that ends in none of the suffixes tested below gets an empty rule set, so its
		// text stays uncoloured; tm4e itself colours any grammar it has loaded.
		String scope = grammar == null ? "" : grammar.getScopeName();
		boolean sql = scope.endsWith(".sql") || scope.endsWith(".sfsql");
		boolean java = scope.endsWith(".java") || scope.endsWith(".apex");
		List<IRule> rules = new ArrayList<>();
		if (sql || java || scope.endsWith(".sfformula")) {
			IToken comment = token(SWT.COLOR_DARK_GREEN, SWT.NORMAL);
			rules.add(new EndOfLineRule("//", comment));
			rules.add(new MultiLineRule("/*", "*/", comment));
			if (sql) {
				rules.add(new EndOfLineRule("--", comment));
			}
		} else if (scope.startsWith("text.xml")) {
			rules.add(new MultiLineRule("<!--", "-->", token(SWT.COLOR_DARK_GREEN, SWT.NORMAL)));
		}
		if (sql || java || scope.endsWith(".sfformula") || scope.endsWith(".json") || scope.startsWith("text.xml")) {
			IToken string = token(SWT.COLOR_BLUE, SWT.NORMAL);
			rules.add(new SingleLineRule("\"", "\"", string, '\\'));
			rules.add(new SingleLineRule("'", "'", string, '\\'));
		}
		if (sql || java) {
			// A plain (non-undefined) default token makes the rule consume whole words, so keywords inside identifiers stay plain.
			WordRule words = new WordRule(new IWordDetector() {
				@Override
				public boolean isWordStart(char c) {
					return Character.isJavaIdentifierStart(c);
				}

				@Override
				public boolean isWordPart(char c) {
					return Character.isJavaIdentifierPart(c);
				}
			}, new Token(null), sql || scope.endsWith(".apex"));
			IToken keyword = token(SWT.COLOR_DARK_MAGENTA, SWT.BOLD);
			for (String word : sql ? SQL_KEYWORDS : JAVA_KEYWORDS) {
				words.addWord(word, keyword);
			}
			rules.add(words);
		}
		scanner.setRules(rules.toArray(new IRule[0]));
		if (viewer instanceof TextViewer) {
			((TextViewer) viewer).invalidateTextPresentation();
		}
	}

	/**
	 * Every colour here is a fixed SWT system colour; tm4e itself takes token colours from the
	 * active TextMate theme.
	 */
	private static IToken token(int systemColor, int style) {
		return new Token(new TextAttribute(Display.getDefault().getSystemColor(systemColor), null, style));
	}
}
