package com.raldefen.sfsql.sfsql;

/**
 * SET Field = formula(expression); the text is the whole formula(...) call (see
 * SfSqlUtils.getFormulaValue).
 */
public class FormulaValue extends UpdateValue {
}
