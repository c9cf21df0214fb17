/*
 * Holds only a public no-argument constructor, with no state or behaviour.
 */
package com.raldefen.renrotix.internal.metadatareport;

public class MetadataReportGenerator {

    public MetadataReportGenerator() {
    }
}
