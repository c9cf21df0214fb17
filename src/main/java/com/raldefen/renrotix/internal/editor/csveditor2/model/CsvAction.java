/*
 * Common base type for every CSV step held in a macro's list.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

public abstract class CsvAction {
}
