/*
 * Names three access levels in declared order: none, read, edit.
 */
package com.raldefen.renrotix.internal.compareprosets.fields.model;

public enum FieldAccessType
{
    none, read, edit
}
