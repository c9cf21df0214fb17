package com.raldefen.dataloader.common.model;

/**
 * none is LookupConfig's default and means no lookup is configured.
 */
public enum LookupType {
    none,
    from_file,
    from_parent,
    from_soql;

    public boolean isNone() {
        if (this == none)
            return true;
        return false;
    }
}
