/*
 * Holds one compiled formula together with its source text, the property paths it reads and the
 * method names it calls, as filled in by FormulaParser. Each setter returns this so calls can be
 * chained.
 */
package com.raldefen.dataloader.common.internal;

import java.util.ArrayList;
import java.util.List;

import org.springframework.expression.spel.standard.SpelExpression;

public class ParsedFormula {
	String formula;
	SpelExpression expression;
	List<String> vars = new ArrayList<>();
	List<String> functions = new ArrayList<>();
	
	public String getFormula() {
		return formula;
	}
	public ParsedFormula setFormula(String formula) {
		this.formula = formula;
		return this;
	}
	public SpelExpression getExpression() {
		return expression;
	}
	public ParsedFormula setExpression(SpelExpression expression) {
		this.expression = expression;
		return this;
	}
	public List<String> getVars() {
		return vars;
	}
	public ParsedFormula setVars(List<String> vars) {
		// Stores the given list itself, and FormulaParser later appends to it in place, so the
		// list passed in must be mutable.
		this.vars = vars;
		return this;
	}
	public List<String> getFunctions() {
		return functions;
	}
	public ParsedFormula setFunctions(List<String> functions) {
		this.functions = functions;
		return this;
	}
}
