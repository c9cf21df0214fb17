/*
 * Base description of an object on a connection: it sorts the object into an ObjectType by name
 * and caches display text and an image id. getObjectCategory derives the category on first use
 * through initObjectCategory, unless setObjectCategory supplied one, and every is...Object test
 * reads through it. The UI label, its lowercase form and the image id are also built once and then
 * cached, so later changes to the label or name do not change them. Equality and hash use only the
 * connection id and the name.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.renrotix.internal.connection.model.sobject.Component;
import com.raldefen.renrotix.internal.utils.ImageProvider;

public abstract class SobjectBase extends Component implements UILabelProvider, ObjectItem {
    /**
     * Transient, so serialization skips it; null means not derived yet, and the next
     * getObjectCategory call fills it in.
     */
    protected transient ObjectType objectCategory;
    private boolean initializedViaToolingApi;
    protected String label;
    /**
     * Lowercase copy of displayLabel, built from getUILabel on first use.
     */
    private transient String ldisplayLabel;
    private transient String displayLabel;
    private String keyPrefix;
    private transient String imageId;

    @Override
    public ObjectType getObjectCategory() {
        // Only the first call pays for name matching; a value set through setObjectCategory is
        // never overridden.
        if (objectCategory == null)
            objectCategory = initObjectCategory();
        return objectCategory;
    }

    public SobjectBase setObjectCategory(ObjectType objectCategory) {
        this.objectCategory = objectCategory;
        return this;
    }

    public boolean isCustomDefinedObject() {
        return getObjectCategory().isCustom();
    }

    public boolean isMetadataObject() {
        if (getObjectCategory() == ObjectType.metadata)
            return true;
        return false;
    }

    public boolean isSharingObject() {
        if (getObjectCategory() == ObjectType.sharing)
            return true;
        return false;
    }

    public boolean isKnowledgeArticleObject() {
        if (getObjectCategory() == ObjectType.knowledge_article)
            return true;
        return false;
    }

    public boolean isNamespacedObject() {
        // Matches a double underscore anywhere in the name, so "Foo__c" is true as well as
        // namespaced names, while "Account" is false.
        return getName().contains("__");
    }

    public boolean isHistoryObject() {
        if (getObjectCategory() == ObjectType.history)
            return true;
        return false;
    }

    public boolean isChangeEventObject() {
        if (getObjectCategory() == ObjectType.change_event)
            return true;
        return false;
    }

    public boolean isTagObject() {
        if (getObjectCategory() == ObjectType.tag)
            return true;
        return false;
    }

    public boolean isCustomSettingsObject() {
        if (getObjectCategory() == ObjectType.custom_settings)
            return true;
        return false;
    }

    public boolean isCustomMetadataObject() {
        if (getObjectCategory() == ObjectType.custom_metadata)
            return true;
        return false;
    }

    public boolean isCustomDataObject() {
        if (getObjectCategory() == ObjectType.custom_data)
            return true;
        return false;
    }

    /**
     * Narrower than isCustomDefinedObject, which asks ObjectType.isCustom: this one accepts only
     * the custom data, custom metadata and custom settings categories.
     */
    public boolean isCustom() {
        if ((isCustomDataObject() || isCustomMetadataObject() || isCustomSettingsObject()))
            return true;
        return false;
    }

    public boolean isStandardDataObject() {
        if (getObjectCategory() == ObjectType.standard_data)
            return true;
        return false;
    }

    public boolean isDataObject() {
        if (isStandardDataObject() || isCustomDataObject())
            return true;
        return false;
    }

    protected ObjectType initObjectCategory() {
        // Lowercasing makes every suffix test case-insensitive. The order of the tests decides
        // ties: "MyTag__c" matches "__c" before "tag", and "AccountShare" reaches "share" only
        // after the earlier suffixes fail.
        String name = getName().toLowerCase();
        if (name.endsWith("__c")) {
            // For a "__c" name the subclass's isCustomSetting decides between custom settings and
            // custom data.
            if (isCustomSetting())
                return ObjectType.custom_settings;
            else
                return ObjectType.custom_data;
        } else if (name.endsWith("changeevent"))
            return ObjectType.change_event;
        else if (name.endsWith("tag"))
            return ObjectType.tag;
        else if (name.endsWith("history"))
            return ObjectType.history;
        else if (name.endsWith("feed"))
            return ObjectType.feed;
        else if (name.endsWith("localization"))
            return ObjectType.localization;
        else if (name.endsWith("votestat") || name.endsWith("viewstat"))
            return ObjectType.stats;
        else if (name.endsWith("__kav") || name.endsWith("__ka"))
            return ObjectType.knowledge_article;
        else if (name.endsWith("ownersharingrule") || name.endsWith("share"))
            return ObjectType.sharing;
        else if (SfdcRefData.INSTANCE.isMetadataObject(name))
            return ObjectType.metadata;

        // This is the fallback for names that no fixed suffix matched. Each ObjectType with a
        // suffix is tried in declaration order by the lowercased name of its suffix, and the first
        // match wins; with no match the object counts as standard data.
        for (ObjectType type : ObjectType.values()) {
            if (type.getSuffix() != null && name.endsWith(type.getSuffix().name().toLowerCase())) {
                return type;
            }
        }
        return ObjectType.standard_data;
    }

    public boolean isInitializedViaToolingApi() {
        return initializedViaToolingApi;
    }

    public SobjectBase setInitializedViaToolingApi(boolean initializedViaToolingApi) {
        this.initializedViaToolingApi = initializedViaToolingApi;
        return this;
    }

    /**
     * Used only for names ending in "__c", to split custom settings from custom data.
     */
    public abstract boolean isCustomSetting();

    @Override
    public String getLabel() {
        return label;
    }

    public SobjectBase setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public String getUILabel() {
        if (displayLabel == null)
            displayLabel = new StringBuilder().append(getLabel()).append(" (").append(getName()).append(")").toString();
        return displayLabel;
    }

    public String getLowerDisplayLabel() {
        if (ldisplayLabel == null)
            ldisplayLabel = getUILabel().toLowerCase();
        return ldisplayLabel;
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal objects hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getConnectionId() == null) ? 0 : getConnectionId().hashCode());
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so two subclasses with matching name and
        // connection are not equal.
        if (getClass() != obj.getClass())
            return false;
        SobjectBase other = (SobjectBase) obj;
        if (getConnectionId() == null) {
            if (other.getConnectionId() != null)
                return false;
        } else if (!getConnectionId().equals(other.getConnectionId()))
            return false;
        if (getName() == null) {
            if (other.getName() != null)
                return false;
        } else if (!getName().equals(other.getName()))
            return false;
        return true;

    }

    /**
     * Same test as isCustomMetadataObject.
     */
    public boolean isCustomMetadata() {
        if (getObjectCategory() == ObjectType.custom_metadata)
            return true;
        return false;
    }

    public boolean isCustomSettings() {
        if (getObjectCategory() == ObjectType.custom_settings)
            return true;
        return false;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public SobjectBase setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
        return this;
    }

    public String getImageId() {
        if (imageId == null) {
            // Computed once per instance by ImageProvider and kept, since the field is transient
            // and starts null after deserialization.
            imageId = ImageProvider.getImageId(this);
        }
        return imageId;
    }

    public boolean isQueryMoreable() {
        // Custom categories answer true without consulting SfdcRefData; other objects are
        // queryable unless the reference data lists the name.
        if (getObjectCategory().isCustom())
            return true;
        return !SfdcRefData.INSTANCE.isNoQueryMoreObject(getName());
    }

    public boolean isCustomFieldable() {
        // Custom-defined objects always qualify; a standard data object qualifies only if
        // SfdcRefData allows custom fields on its name.
        if (isCustomDefinedObject() || (isStandardDataObject() && SfdcRefData.INSTANCE.canCreateCustomField(getName())))
            return true;
        return false;
    }

    public String getEnumOrId() {
        // Custom-defined objects are identified by id, all others by name.
        return isCustomDefinedObject() ? getId() : getName();
    }

}
