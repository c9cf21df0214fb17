/*
 * Declares a class with no fields and no methods.
 */
package com.raldefen.renrotix.internal.reports.staleresources;

public class StaleResourcesHandler {
}
