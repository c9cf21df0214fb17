package com.raldefen.sfsql.sfsql;

/**
 * A bind variable such as :accountIds, as its text.
 */
public class BindValue extends SoqlValue {
}
