package com.raldefen.sfsql.sfsql;

/**
 * Creates tree nodes for code that builds or changes statements.
 */
public class SfsqlFactory {
	/**
	 * A shared instance; the factory keeps no state, and each create call returns a new, empty
	 * node.
	 */
	public static final SfsqlFactory eINSTANCE = new SfsqlFactory();

	public SoqlWhereClause createSoqlWhereClause() {
		return new SoqlWhereClause();
	}

	public SoqlSobjectField createSoqlSobjectField() {
		return new SoqlSobjectField();
	}

	public DatetimeValue createDatetimeValue() {
		return new DatetimeValue();
	}

	public SoqlPredicateEntry createSoqlPredicateEntry() {
		return new SoqlPredicateEntry();
	}

	public And createAnd() {
		return new And();
	}
}
