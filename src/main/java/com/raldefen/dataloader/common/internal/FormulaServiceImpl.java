/*
 * Evaluates formulas against a record, field and value, using one parser cache shared across all
 * instances. The map-based evaluate wraps its inputs in a FormulaContext and delegates to the
 * context-based evaluate. It then unwraps a FormulaValue, flattens a list into semicolon-joined
 * text, and maps failures to FormulaException with readable messages. The context-based evaluate
 * builds a restricted SpEL evaluation context on each call. validate returns the record fields a
 * formula reads.
 */
package com.raldefen.dataloader.common.internal;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.formula.FormulaContext;
import com.raldefen.dataloader.common.formula.FormulaException;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.formula.FormulaValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.expression.spel.SpelEvaluationException;
import org.springframework.expression.spel.SpelMessage;
import org.springframework.expression.spel.SpelParseException;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class FormulaServiceImpl implements FormulaService {

	/**
	 * Static, so every instance shares the same cache of parsed formulas.
	 */
	private static final FormulaParser parser = new FormulaParser();
	
	@Override
	public Object evaluate(String formula, Map<String, Object> record, 
			Field field, Object value) {
		try {
			if(Dtils.isBlank(formula)) 
				throw new BusinessException("Formula cannot be blank");
			FormulaContext context = new FormulaContext(record, field, value);
			Object outValue = this.evaluate(formula, context);
			if(outValue instanceof FormulaValue) {
				outValue = ((FormulaValue)outValue).get();
			}
			// List elements are converted with TypeUtils.toString and joined with ';', and null
			// elements become empty text, so a null between two values produces ";;".
			if(outValue instanceof List) {
				outValue = ((List<?>)outValue).stream()
						.map((val) -> val == null ? "" : TypeUtils.toString(val)).collect(Collectors.joining(";"));
			}
			return outValue;
		}catch(BusinessException e) {
			// Rethrown as is, including the blank-formula error and evaluation errors already
			// wrapped by the other evaluate.
			throw e;
		}catch(Exception ex) {
			if(ex instanceof SpelParseException) {
				throw new FormulaException("Formula syntax error in formula [" + formula + "]. Error [" + ex.getMessage() + "]");	
			}else if(Dtils.isNotBlank(ex.getMessage()) && ex.getMessage().contains("cannot be found on object of type 'com.raldefen.dataloader.common.formula.FormulaContext'")) {
				// Handles SpEL's missing-property message. It extracts the quoted property name
				// and adds the record's Id and name when a record was given.
				String recordInfo = record == null ? "" : " [id=" + record.get("Id") + ", name=" 
						+ record.get("name") + "]";
				throw new FormulaException("Field [" + StringUtils.substringBetween(ex.getMessage(), "Property or field '",
						"' cannot be found") + "] not found in the input record" + recordInfo);
			}

			throw new FormulaException(ex.getMessage(), ex);
		}
	}
	
	@Override
	public Object evaluate(String formula, FormulaContext context) {
		try {
			ParsedFormula parsedFormula = parser.parse(formula);
			Object value = parsedFormula.getExpression().getValue(createContext(context));
			if(value instanceof FormulaValue) {
				value = ((FormulaValue)value).get();
			}
			return value;
		} catch (SpelEvaluationException ex) {
			// Only evaluation failures are wrapped here, while parse and function-validation
			// errors surface from the parser as FormulaException.
			String msg = ex.getMessage();
			// Removes the reference to the internal context class from the message shown to users.
			msg = msg.replace("on object of type 'com.raldefen.dataloader.common.formula.FormulaContext' - maybe not public?", "");
			ex.printStackTrace();
			throw new BusinessException("Error evaluating formula [" + formula + "]. "+ msg, ex);
		}
	}

	private StandardEvaluationContext createContext(FormulaContext context) {
		StandardEvaluationContext contextObj = new StandardEvaluationContext(context);
		// Adds the PropertyAccessor defined in this package to the context.
		contextObj.addPropertyAccessor(new PropertyAccessor());
		// Every type lookup fails, so T(...) type references in a formula cannot resolve any
		// class.
		contextObj.setTypeLocator((typeName) -> {
			throw new SpelEvaluationException(SpelMessage.TYPE_NOT_FOUND, typeName);
		});
		// With no constructor resolvers, new expressions in a formula find no constructor to call.
		contextObj.setConstructorResolvers(Collections.emptyList());
		return contextObj;
	}

	/**
	 * Returns the record fields the formula reads. Throws if the syntax is invalid or a function
	 * is unknown.
	 */
	@Override
	public List<String> validate(String expression) {
		return parser.parse(expression).getVars();
	}


}
