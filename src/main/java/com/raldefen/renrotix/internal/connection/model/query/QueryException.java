/*
 * Declares no fields or methods and carries no state of its own.
 */
package com.raldefen.renrotix.internal.connection.model.query;

public class QueryException {
}
