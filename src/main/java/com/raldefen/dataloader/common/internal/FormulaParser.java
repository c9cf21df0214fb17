/*
 * Turns formula text into a ParsedFormula and caches it by the exact formula string. A new formula
 * is compiled with SpEL, its variables and functions are extracted, and any function not declared
 * on FormulaGlobalFunctions is rejected. Field names written as $record['Field'] are then added to
 * the variables, and the reserved context names and duplicates are removed before the result is
 * cached. Parse errors are rethrown as FormulaException.
 */
package com.raldefen.dataloader.common.internal;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.formula.FormulaException;
import com.raldefen.dataloader.common.formula.FormulaGlobalFunctions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.expression.spel.SpelNode;
import org.springframework.expression.spel.SpelParseException;
import org.springframework.expression.spel.ast.Indexer;
import org.springframework.expression.spel.ast.PropertyOrFieldReference;
import org.springframework.expression.spel.ast.SpelNodeImpl;
import org.springframework.expression.spel.ast.StringLiteral;
import org.springframework.expression.spel.standard.SpelExpression;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public class FormulaParser {
	private final SpelExpressionParser parser = new SpelExpressionParser();
	/**
	 * The key is the raw formula text, so formulas that differ only in spacing are parsed and
	 * stored separately.
	 */
	private final Map<String, ParsedFormula> cache = new ConcurrentHashMap<>();
	private final FormulaExpressionExtractor extractor = new FormulaExpressionExtractor();
	/**
	 * Reserved names exposed by the evaluation context. They are stripped from the variable list,
	 * compared ignoring case.
	 */
	private final List<String> globalFunctions = Dtils.listOf("$record", "$field", "$value");
		
	public ParsedFormula parse(String formula) {
		ParsedFormula parsedFormula = cache.get(formula);
		if(parsedFormula == null) {
			SpelExpression expr = parseExpression(formula);
			parsedFormula = new ParsedFormula();
			parsedFormula.setExpression(expr);
			parsedFormula.setFormula(formula);
			parsedFormula.setVars(extractor.extractVars(expr));
			parsedFormula.setFunctions(extractor.extractFunctions(expr));

			// Validation runs before caching, so a formula with unknown functions throws on every
			// call and never enters the cache.
			validateFunctions(parsedFormula);
			
			// walkAst appends to the variable list in place, which relies on the extractor
			// returning a mutable ArrayList.
			walkAst(null, (SpelNodeImpl) parsedFormula.getExpression().getAST(), parsedFormula.getVars());
			
			// distinct is applied again because a $record field can repeat a name that was already
			// found as a plain variable.
			parsedFormula.setVars(parsedFormula.getVars().stream()
					.filter((var) -> !isGlobalVar(var)).distinct().collect(Collectors.toList()));
			cache.put(formula, parsedFormula);
		}
		return parsedFormula;
	}

	private SpelExpression parseExpression(String formula) {
		SpelExpression expr;
		try {
			expr = (SpelExpression) parser.parseExpression(formula);
		}catch(SpelParseException e) {
			throw new FormulaException(e.getMessage());
		}
		return expr;
	}

	private boolean isGlobalVar(String var) {
		return Dtils.containsIgnoreCase(globalFunctions, var);
	}

	// collects field names referenced as $record['Field']
	private void walkAst(SpelNodeImpl parent, SpelNodeImpl ast, List<String> recordFields) {
		// Recursion passes the current node down as the parent. A property node is checked but its
		// children are not visited.
		if(! (ast instanceof PropertyOrFieldReference)) {
			for(int i=0; i<ast.getChildCount(); i++) {
				walkAst(ast, (SpelNodeImpl) ast.getChild(i), recordFields);
			}
			return;
		}
		
		// In $record['Name'], the enclosing compound node holds the property at child 0 and an
		// Indexer at child 1. Only a string literal index is taken, and unwrap strips the quotes,
		// so 'Name' becomes Name.
		if(ast.toStringAST().equalsIgnoreCase("$record") && parent != null && parent.getChildCount() > 1
				&& parent.getChild(1) instanceof Indexer) {
			SpelNode node = ((Indexer)parent.getChild(1)).getChild(0);
			if(node instanceof StringLiteral) {
				recordFields.add(StringUtils.unwrap(node.toStringAST(), "'"));
			}
		}
	}
	
	
	private void validateFunctions(ParsedFormula form) {
		List<String> implMethods = new ArrayList<>();
		// Only methods declared directly on FormulaGlobalFunctions count, not inherited ones.
		// Names are matched exactly, ignoring parameters and overloads.
		for(Method method: FormulaGlobalFunctions.class.getDeclaredMethods()) {
			implMethods.add(method.getName());
		}
		
		List<String> usedMethods = form.getFunctions();
		List<String> invalidMethods = new ArrayList<>();
		for(String usedMethod: usedMethods) {
			if(!implMethods.contains(usedMethod)) {
				invalidMethods.add(usedMethod);
			}
		}
		
		// Every unknown name is reported together in one exception.
		if(!invalidMethods.isEmpty()) {
			throw new FormulaException("Invalid formula functions " + invalidMethods);
		}
		
	}

}
