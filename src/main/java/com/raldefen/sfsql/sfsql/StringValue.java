package com.raldefen.sfsql.sfsql;

/**
 * A quoted string; the text keeps the quotes and escapes (see SfSqlUtils.getStringValue).
 */
public class StringValue extends UpdateValue {
}
