/*
 * Declares an empty class with no fields or methods.
 */
package com.raldefen.renrotix.internal.querybuilder;

public class QueryBuilderState {
}
