/*
 * Declares no methods, so it places no contract on implementers.
 */
package com.raldefen.renrotix.internal.reportsmgmt2;

public interface FolderMgmtApi {
}
