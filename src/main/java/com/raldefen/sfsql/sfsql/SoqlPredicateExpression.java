package com.raldefen.sfsql.sfsql;

/**
 * A condition of WHERE or HAVING: a comparison (SoqlPredicateEntry), And, Or or Not.
 */
public abstract class SoqlPredicateExpression {
}
