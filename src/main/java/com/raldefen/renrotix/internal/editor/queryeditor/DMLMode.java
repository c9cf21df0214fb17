/*
 * Four data-change modes, declared in the order insert, upsert, update, delete.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

public enum DMLMode {
    INSERT,
    UPSERT,
    UPDATE,
    DELETE;
}
