/*
 * Empty class with no fields or methods, so instances carry no options.
 */
package com.raldefen.renrotix.internal.reportsmgmt2.model;

public class FolderMgmtOptions {
}
