/*
 * Lists the kinds of object access, with none for no access.
 */
package com.raldefen.renrotix.internal.compareprosets.objects.model;

public enum ObjectAccessType {
	none,read,create,update,delete,viewall,modifyall;
}
