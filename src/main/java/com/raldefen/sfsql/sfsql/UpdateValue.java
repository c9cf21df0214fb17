package com.raldefen.sfsql.sfsql;

/**
 * A value an UPDATE's SET may assign.
 */
public abstract class UpdateValue extends SoqlValue {
}
