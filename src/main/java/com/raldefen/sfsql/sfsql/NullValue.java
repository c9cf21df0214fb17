/*
 * The null literal as a value; it adds nothing to UpdateValue.
 */
package com.raldefen.sfsql.sfsql;

public class NullValue extends UpdateValue {
}
