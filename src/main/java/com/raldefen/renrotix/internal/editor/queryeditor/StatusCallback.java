/*
 * Status hook whose getStatus returns null for every record group.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.renrotix.internal.connection.model.query.RecordGroup;

public class StatusCallback {
    public String getStatus(RecordGroup recordGroup) {
        return null;
    }
}
