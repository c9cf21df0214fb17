/*
 * Walks the tree of a parsed SpEL expression to list the method names it calls and the property
 * paths it reads. Each public method starts a recursive walk at the root and collects into one
 * shared list, then removes repeats. The variable walk passes each dotted chain (compound
 * expression) to a helper that joins its property names with dots. When the chain ends in a
 * projection, the helper instead prefixes each projected property with the parent path and "[].".
 * The helper calls back into the recursive walk for method arguments and projection bodies.
 */
package com.raldefen.dataloader.common.internal;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.spel.SpelNode;
import org.springframework.expression.spel.ast.CompoundExpression;
import org.springframework.expression.spel.ast.MethodReference;
import org.springframework.expression.spel.ast.Projection;
import org.springframework.expression.spel.ast.PropertyOrFieldReference;
import org.springframework.expression.spel.standard.SpelExpression;

public class FormulaExpressionExtractor {
	private static final Logger logger = LoggerFactory.getLogger(FormulaExpressionExtractor.class);
	
	public List<String> extractFunctions(SpelExpression expr) {
		List<String> functions = traverseAndGatherFunctions(expr.getAST(), new ArrayList<>());
		// A LinkedHashSet drops repeats but keeps the order in which names were first seen, so a
		// formula calling the same function twice lists it once.
		functions = new ArrayList<>(new LinkedHashSet<>(functions));
		logger.debug("Extracted functions for expression [" + expr.getExpressionString() + "] are " + functions);
		return functions;
	}

	private List<String> traverseAndGatherFunctions(SpelNode node, List<String> functions) {
		// Recursion continues below a method node, so nested calls are also found, in preorder:
		// f(g(x)) yields [f, g].
		if(node instanceof MethodReference) {
			functions.add(((MethodReference) node).getName());
		}
		for(int i=0; i< node.getChildCount(); i++) {
			traverseAndGatherFunctions(node.getChild(i), functions);
		}
		return functions;
	}
	
	public List<String> extractVars(SpelExpression expr) {
		List<String> vars = traverseAndGatherVars(expr.getAST(), new ArrayList<>());
		vars = new ArrayList<>(new LinkedHashSet<>(vars));
		logger.debug("Extracted vars for expression [" + expr.getExpressionString() + "] are " + vars);
		return vars;
	}

	private List<String> traverseAndGatherVars(SpelNode node, List<String> vars) {
		// A compound chain is handled as a whole and its children are not walked here, so its
		// parts are not also added as separate names.
		if(node instanceof CompoundExpression) {
			vars.addAll(extractCompoundVars((CompoundExpression)node));
		}else if(node instanceof PropertyOrFieldReference) {
			vars.add(((PropertyOrFieldReference) node).getName());
		} else {    
			for(int i=0; i< node.getChildCount(); i++) {
				traverseAndGatherVars(node.getChild(i), vars);
			}
		}
		return vars;
	}

	private List<String> extractCompoundVars(CompoundExpression node) {
		// check if it has projection
		int last = node.getChildCount() - 1;
		List<String> parentParts = new ArrayList<>();
		// Collects the property names at the front of the chain, stopping at the first other node
		// or before the last child.
		for(int i=0; i< last && node.getChild(i) instanceof PropertyOrFieldReference; i++) {
			parentParts.add(((PropertyOrFieldReference)node.getChild(i)).getName());
		}
		// The projection case applies only when every child before the last is a plain property.
		// For example, orders.items.![price] has children orders, items and a projection, so last
		// is 2, parentParts has size 2, and the result is "orders.items[].price".
		if(last > 0 && parentParts.size() == last && (node.getChild(last) instanceof Projection)) {
			String parent = String.join(".", parentParts);
			return traverseAndGatherVars(node.getChild(last), new ArrayList<>()).stream()
				.map((subVar) -> {
					return parent + "[]." + subVar;
				})
				.collect(Collectors.toList());
		}else {
			List<String> parts = new ArrayList<>();
			List<String> argVars = new ArrayList<>();
			// Otherwise, property children are joined into one dotted path. Method children are
			// walked only to pick up the variables in their arguments, and other child kinds add
			// nothing.
			for(int i=0; i< node.getChildCount(); i++) {
				SpelNode child = node.getChild(i);
				if(child instanceof PropertyOrFieldReference) {
					parts.add(((PropertyOrFieldReference)child).getName());
				} else if(child instanceof MethodReference) {
					traverseAndGatherVars(child, argVars);
				}
			}
			// The joined path comes first, followed by any variables found in method arguments.
			List<String> vars = new ArrayList<>(Dtils.listOf(parts.stream().collect(Collectors.joining("."))));
			vars.addAll(argVars);
			return vars;
		}
	}
}
