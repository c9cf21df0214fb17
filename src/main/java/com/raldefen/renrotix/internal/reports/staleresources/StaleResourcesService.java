/*
 * Exposes one shared instance through a static field and has no other members.
 */
package com.raldefen.renrotix.internal.reports.staleresources;

public class StaleResourcesService {
	public static final StaleResourcesService instance = new StaleResourcesService();
}
