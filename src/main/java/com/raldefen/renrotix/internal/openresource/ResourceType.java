/*
 * Names the two kinds of resource a row can be, and picks which open action runs for it.
 */
package com.raldefen.renrotix.internal.openresource;

public enum ResourceType {
    sobject,
    metadata
}
