package com.raldefen.dataloader.common.internal;

import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.common.formula.FormulaContext;

import java.util.Map;

import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.TypedValue;

/**
 * Resolves names in formulas. On the context, $record, $field and $value give the context parts
 * and any other name is a record field; on a nested map or record (parent relationship) a name is
 * one of its fields. Field names match ignoring case. A name that is not found is left to the
 * other accessors, so it fails with SpEL's "cannot be found" error.
 */
public class PropertyAccessor implements org.springframework.expression.PropertyAccessor {

	@Override
	public Class<?>[] getSpecificTargetClasses() {
		return new Class<?>[] { FormulaContext.class, Map.class, Record.class };
	}

	@Override
	public boolean canRead(EvaluationContext context, Object target, String name) throws AccessException {
		if (target instanceof FormulaContext && isContextName(name)) {
			return true;
		}
		return findKey(getValues(target), name) != null;
	}

	@Override
	public TypedValue read(EvaluationContext context, Object target, String name) throws AccessException {
		if (target instanceof FormulaContext && isContextName(name)) {
			FormulaContext ctx = (FormulaContext) target;
			switch (name.toLowerCase()) {
			case "$record":
				return new TypedValue(ctx.getRecord());
			case "$field":
				return new TypedValue(ctx.getField());
			default:
				return new TypedValue(ctx.getValue());
			}
		}
		Map<String, Object> values = getValues(target);
		String key = findKey(values, name);
		if (key == null) {
			throw new AccessException("Field [" + name + "] not found");
		}
		return new TypedValue(values.get(key));
	}

	@Override
	public boolean canWrite(EvaluationContext context, Object target, String name) {
		return false;
	}

	@Override
	public void write(EvaluationContext context, Object target, String name, Object newValue) throws AccessException {
		throw new AccessException("Formulas cannot assign values; tried to set [" + name + "]");
	}

	private boolean isContextName(String name) {
		return "$record".equalsIgnoreCase(name) || "$field".equalsIgnoreCase(name) || "$value".equalsIgnoreCase(name);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getValues(Object target) {
		if (target instanceof FormulaContext) {
			return ((FormulaContext) target).getRecord();
		}
		if (target instanceof Record) {
			return ((Record) target).getValuesMap();
		}
		return target instanceof Map ? (Map<String, Object>) target : null;
	}

	private String findKey(Map<String, Object> values, String name) {
		if (values == null) {
			return null;
		}
		if (values.containsKey(name)) {
			return name;
		}
		return values.keySet().stream().filter(key -> key != null && key.equalsIgnoreCase(name)).findFirst().orElse(null);
	}
}
