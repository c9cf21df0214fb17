/*
 * Builds a select statement for one object. With a field group, it keeps the described fields that
 * pass the fields filter and the group, sorts them ignoring case, moves Name and then Id to the
 * front, and joins them as select, from and an optional limit. Without a field group, it opens the
 * query builder dialog and returns that dialog's query when OK is pressed. It returns null when no
 * field is chosen.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.querybuilder.SoqlBuilderDialog;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.model.FieldsFilterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryBuilder {
    /**
     * Cap on the select list length when limitToMaxLength is set; getQuery stops adding fields
     * once the text reaches it.
     */
    private static final int MAX_SOQL_LENGTH = 14000;

    public String buildQuery(Connection conn, String sobjName, FieldGroup fg, Integer limit,
            FieldsFilterType fieldsFilter, boolean limitToMaxLength) {
        List<String> selectFields = new ArrayList<>();
        if (fg != null) {
            SobjectDetails sobj = conn.getSobjectInProgress(sobjName);
            for (SobjectField field : sobj.getFields()) {
                String fieldName = field.getName();
                // A field is kept only if it passes both the filter and the group. Fullname is
                // always left out, and Metadata is left out on tooling objects, both compared
                // ignoring case.
                if (isFieldMatches(field, fieldsFilter) && fg.isMatches(fieldName)
                        && !(SfdcRefData.INSTANCE.isToolingObject(sobj.getName()) && fieldName.equalsIgnoreCase("Metadata"))
                        && !(fieldName.equalsIgnoreCase("Fullname")))
                    selectFields.add(fieldName);
            }
        } else {
            SoqlBuilderDialog dialog = new SoqlBuilderDialog(Utils.getMainShell(), conn, sobjName, true);
            // On OK, returns the dialog's query as it is. On cancel, the list stays empty and the
            // method returns null below.
            if (Utils.isOk(dialog.open())) {
                return dialog.getQuery();
            }
        }
        // Also covers a field group that matches no field.
        if (selectFields.size() == 0) {
            return null;
        }
        Collections.sort(selectFields, (o1, o2) -> Dtils.compareStringsIgnoreCase(o1, o2));
        // Name is moved first and then Id, so the query starts with Id, Name. For example,
        // [Amount, Id, Name, Stage] becomes [Name, Amount, Id, Stage] and then [Id, Name, Amount,
        // Stage]. These checks are case-sensitive, so a field spelled name stays where it is.
        if (selectFields.contains("Name")) {
            selectFields.remove("Name");
            selectFields.add(0, "Name");
        }
        if (selectFields.contains("Id")) {
            selectFields.remove("Id");
            selectFields.add(0, "Id");
        }
        return getQuery(selectFields, sobjName, limit, limitToMaxLength);
    }

    private boolean isFieldMatches(SobjectField field, FieldsFilterType fieldsFilter) {
        // Any filter other than the two handled values, including null, rejects every field, which
        // makes buildQuery return null.
        if (fieldsFilter == FieldsFilterType.all)
            return true;
        if (fieldsFilter == FieldsFilterType.all_except_system)
            return !field.isSystemField();
        else
            return false;
    }

    private String getQuery(List<String> fields, String object, Integer limit, boolean limitToMaxLength) {
        StringBuilder sb = new StringBuilder();
        for (String fieldName : fields) {
            // The first field replaces the empty builder with the select keyword, and each later
            // field gets a comma first.
            if (sb.length() == 0) {
                sb = new StringBuilder("select ");
            }
            else {
                sb.append(", ");
            }
            sb.append(fieldName);
            // The check runs after appending, so the field that reaches 14000 characters is kept.
            // The select list can therefore end a little past the cap before the from clause is
            // added.
            if (limitToMaxLength && sb.toString().length() >= MAX_SOQL_LENGTH)
                break;
        }
        sb.append(" from ").append(object);
        // A null, zero or negative limit leaves out the limit clause.
        if (limit != null && limit > 0) {
            sb.append(" limit ").append(limit);
        }
        return sb.toString();
    }

    @SuppressWarnings("unused")
    private String getSubQuery(String childRelName, List<String> fields) {
        return "(" + getQuery(fields, childRelName, null, false) + ")";
    }
}
