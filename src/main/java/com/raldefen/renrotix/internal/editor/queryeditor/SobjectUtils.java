/*
 * Picks which field names to show for an object, based on its described details. getNameFields
 * chooses one label field by a fixed priority, and getDefaultPreviewFields adds Id to it.
 * getFields returns all described fields, or the configured preview fields that exist on the
 * object, or those defaults when the other choices give nothing.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.recordpreview.RecordPreviewService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SobjectUtils {
    public static List<String> getDefaultPreviewFields(Connection conn, String sobjName) {
        List<String> fields = getNameFields(conn, sobjName);
        fields.add("Id");
        // Dedupes ignoring case, so an object that falls back to Id gives just [Id] rather than
        // [Id, Id].
        return Dtils.dedupeIgnoreCase(fields);
    }

    public static List<String> getNameFields(Connection conn, String sobjName) {
        SobjectDetails sobj = conn.getSobjectInProgress(sobjName);
        // Always returns one field: the first of Name, MasterLabel, DeveloperName, Subject and
        // Title that the object has, in that order, else Id. An object with no details also gives
        // Id.
        if (sobj == null)
            return Dtils.listOf("Id");
        if (sobj.hasNameField())
            return Dtils.listOf("Name");
        if (sobj.isValidField("MasterLabel"))
            return Dtils.listOf("MasterLabel");
        if (sobj.isValidField("DeveloperName"))
            return Dtils.listOf("DeveloperName");
        if (sobj.isValidField("Subject"))
            return Dtils.listOf("Subject");
        if (sobj.isValidField("Title"))
            return Dtils.listOf("Title");
        return Dtils.listOf("Id");
    }

    public static List<String> getFields(Connection conn, String sobjName, RecordPreviewFieldsType showFields) {
        // Returns every described field in described order; an undescribed object gives the default fields.
        SobjectDetails described = conn.getSobjectInProgress(sobjName);
        if (showFields.isAll() && described != null) {
            return described.getFields().stream().map(fld -> fld.getName())
                    .collect(Collectors.toList());
        }
        List<String> fields = new ArrayList<>();
        SobjectDetails sobj = conn.getSobjectInProgress(sobjName);
        if (showFields.isPreview() && sobj != null) {
            // Configured preview fields are kept only if they are valid on the object, and they
            // stay in their configured order.
            fields = RecordPreviewService.instance.getFields(sobjName).stream().filter(fld -> sobj.isValidField(fld))
                    .collect(Collectors.toList());
        }
        // The list is empty here when neither branch above applied or no preview field passed the
        // check, so the defaults are used.
        if (fields.isEmpty()) {
            fields = getDefaultPreviewFields(conn, sobjName);
        }
        return fields;
    }
}
