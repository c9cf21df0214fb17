package com.raldefen.sfsql.sfsql;

/**
 * An item of a SELECT list; also the left side of a condition.
 */
public abstract class SoqlSelectField {
}
