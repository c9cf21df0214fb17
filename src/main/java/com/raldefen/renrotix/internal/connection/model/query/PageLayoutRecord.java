/*
 * Reads a page layout's namespace prefix, layout type and ShowSubmitAndAttachButton flag from
 * SfdcRecord field values by name.
 */
package com.raldefen.renrotix.internal.connection.model.query;

public class PageLayoutRecord extends SfdcRecord {

    public String getNamespace() {
        return getString("Namespaceprefix");
    }

    public boolean isShowSubmitAndAttachButton() {
        return getBoolean("ShowSubmitAndAttachButton");
    }

    public String getLayoutType() {
        return getString("LayoutType");
    }

}
