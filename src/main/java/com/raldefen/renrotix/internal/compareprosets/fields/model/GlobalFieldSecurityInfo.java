/*
 * Merges field security data from several connections, each held as a FieldSecurityInfo. getFields
 * and getSobjects drop entries that share a key and sort the rest by UI label, ignoring case.
 * getPermissions joins all permission lists as they are. The prosets list is set separately and is
 * not taken from the per-connection infos.
 */
package com.raldefen.renrotix.internal.compareprosets.fields.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class GlobalFieldSecurityInfo
{
    /**
     * Each connection has at most one info here; calling add again with the same connection
     * replaces the earlier one.
     */
    private Map<Connection, FieldSecurityInfo> connsMap = new HashMap<>();
    private List<Proset> prosets;

    public void add(Connection conn, FieldSecurityInfo info)
    {
        connsMap.put(conn, info);
    }

    public List<SecurityField> getFields()
    {
        Map<String, SecurityField> fieldsMap = new StringMap();
        for (Connection conn : connsMap.keySet())
        {
            for (SecurityField field : connsMap.get(conn).getFields())
            {
                // Keyed by full name, so when two connections have a field with the same full name
                // the one seen later wins. HashMap key order is unspecified, so which connection
                // that is can vary.
                fieldsMap.put(field.getFullName(), field);
            }
        }
        // Sorted by labels such as "[Account] Name (Name)", so the list is grouped by object name
        // first.
        return fieldsMap.values().stream()
            .sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
            .collect(Collectors.toList());
    }

    /**
     * Asks each connection's handler for its objects, passing the monitor on to it. Unlike
     * getFields, the first object seen for a name is kept and later ones are skipped.
     */
    public List<SecuritySobject> getSobjects(IProgressMonitor monitor)
    {
        Map<String, SecuritySobject> sobjectsMap = new StringMap();
        for (Connection conn : connsMap.keySet())
        {
            for (SecuritySobject object : conn.getProsetSecurityHandler()
                .getFieldSecurityHandler().getAvailableObjects(monitor))
            {
                if (!sobjectsMap.containsKey(object.getName()))
                {
                    sobjectsMap.put(object.getName(), object);
                }
            }
        }
        return sobjectsMap.values().stream()
            .sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
            .collect(Collectors.toList());
    }

    public List<Proset> getProsets()
    {
        return this.prosets;
    }

    public GlobalFieldSecurityInfo setProsets(List<Proset> prosets)
    {
        this.prosets = prosets;
        return this;
    }

    public List<FieldPermission> getPermissions()
    {
        // No duplicates are removed, so each connection's permissions all appear, grouped by
        // connection.
        List<FieldPermission> perms = new ArrayList<>();
        for (Connection conn : connsMap.keySet())
        {
            FieldSecurityInfo info = connsMap.get(conn);
            perms.addAll(info.getPermissions());
        }
        return perms;
    }
}
