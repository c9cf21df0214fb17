/*
 * Turns one object-permission record into a ProsetAccess row that names the object type, lists the
 * granted permissions and carries the record's id.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetAccess;

import java.util.ArrayList;
import java.util.List;

public class AccessUtils {

    /**
     * Checks six boolean fields in a fixed order and adds a label for each one that is true, so a
     * record granting only Read and Edit yields the list Read, Edit before Dtils.toSpacedCsv joins
     * it; with no flag set, an empty list is joined.
     */
    public static ProsetAccess createObjectAccess(SfdcRecord rec) {
        List<String> crud = new ArrayList<>();

        if (rec.getBoolean("PermissionsCreate")) {
            crud.add("Create");
        }
        if (rec.getBoolean("PermissionsRead")) {
            crud.add("Read");
        }
        if (rec.getBoolean("PermissionsEdit")) {
            crud.add("Edit");
        }
        if (rec.getBoolean("PermissionsDelete")) {
            crud.add("Delete");
        }
        if (rec.getBoolean("PermissionsViewAllRecords")) {
            crud.add("View All");
        }
        if (rec.getBoolean("PermissionsModifyAllRecords")) {
            crud.add("Modify All");
        }

        ProsetAccess access = new ProsetAccess();
        access.resourceType = "Object";
        access.resourceName = rec.getString("SobjectType");
        access.access = Dtils.toSpacedCsv(crud);
        access.accesId = rec.getId();
        return access;
    }
}
