/*
 * Base for Apex types, each giving a parser expression and extra method text.
 */
package com.raldefen.renrotix.internal.tools.json2apex;

public abstract class ApexType {
    public abstract String getParserExpr(String formatId);
    public abstract String additionalMethods();
}
