/*
 * Declares the UserImporter class, which has no members.
 */
package com.raldefen.renrotix.internal.usersmgmt;

public class UserImporter {
}
