/*
 * Identifies a proset chosen in a picker by connection id, proset type and proset name. Equality
 * and hashing use only the connection id and the proset name, so they match one another. Setters
 * return this for chaining.
 */
package com.raldefen.renrotix.internal.compareprosets.model;

import com.raldefen.renrotix.internal.prosetgroups.model.ProsetType;

public class ProsetPickerEntry
{
    private String connectionId;
    private ProsetType type;
    private String prosetName;

    public ProsetPickerEntry()
    {
    }

    public ProsetPickerEntry(String connectionId, ProsetType type, String prosetName)
    {
        this.connectionId = connectionId;
        this.type = type;
        this.prosetName = prosetName;
    }

    public ProsetPickerEntry setType(ProsetType type)
    {
        this.type = type;
        return this;
    }

    public ProsetType getType()
    {
        return this.type;
    }

    public String getConnectionId()
    {
        return connectionId;
    }

    public ProsetPickerEntry setConnectionId(String connectionId)
    {
        this.connectionId = connectionId;
        return this;
    }

    public String getProsetName()
    {
        return prosetName;
    }

    public ProsetPickerEntry setProsetName(String prosetName)
    {
        this.prosetName = prosetName;
        return this;
    }

    /**
     * Leaves out type, in line with equals, so equal entries always hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
        result = prime * result + ((prosetName == null) ? 0 : prosetName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProsetPickerEntry other = (ProsetPickerEntry) obj;
        if (connectionId == null)
        {
            if (other.connectionId != null)
                return false;
        }
        else if (!connectionId.equals(other.connectionId))
            return false;
        if (prosetName == null)
        {
            if (other.prosetName != null)
                return false;
        }
        else if (!prosetName.equals(other.prosetName))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Type is not shown.
        return new StringBuilder("ProsetPickerEntry [connectionId=").append(connectionId)
            .append(", prosetName=").append(prosetName).append("]").toString();
    }
}
