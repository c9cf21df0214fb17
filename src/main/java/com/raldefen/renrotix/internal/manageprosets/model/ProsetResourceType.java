/*
 * Lists the resource kinds a proset can grant access to, each linked to the SetupEntityType of the
 * same name.
 */
package com.raldefen.renrotix.internal.manageprosets.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;

public enum ProsetResourceType {
    // @formatter:off
    Object
    , Field
    , ApexClass
    , ApexPage
    , CustomPermission
    , SystemPerm
    , TabSet
    , NamedCredential
    , ConnectedApplication
    , Network
    , ExternalDataSource
    , ExternalSocialAccount
    // @formatter:on
    ;

    /**
     * valueOf throws when no constant matches, and tryOf is given null as the fallback, so
     * getSetupEntity can return null.
     */
    private SetupEntityType setupEntity = Dtils.tryOf(() -> SetupEntityType.valueOf(name()), null);

    public SetupEntityType getSetupEntity() {
        return setupEntity;
    };

}
