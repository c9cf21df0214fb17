/*
 * Plain data holder for one dependency edge between a metadata item (id, name, type) and the item
 * it points at (the ref fields), with the direction kept in dependnecyType. Setters return this so
 * values can be chained onto a new instance, and isReferences and isReferencedBy both read the
 * direction from that one field.
 */
package com.raldefen.renrotix.internal.metadatadependency.model;

public class MetadataDependency {
    private String id;
    private String name;
    private String type;
    private String refId;
    private String refName;
    private String refNamespace;
    private String refType;
    private String dependnecyType;

    public String getName() {
        return name;
    }

    public MetadataDependency setName(String name) {
        this.name = name;
        return this;
    }

    public String getRefName() {
        return refName;
    }

    public MetadataDependency setRefName(String refName) {
        this.refName = refName;
        return this;
    }

    public String getId() {
        return id;
    }

    public MetadataDependency setId(String id) {
        this.id = id;
        return this;
    }

    public String getDependnecyType() {
        return dependnecyType;
    }

    public MetadataDependency setDependnecyType(String dependnecyType) {
        this.dependnecyType = dependnecyType;
        return this;
    }

    public String getType() {
        return type;
    }

    public MetadataDependency setType(String type) {
        this.type = type;
        return this;
    }

    public String getRefType() {
        return refType;
    }

    public MetadataDependency setRefType(String refType) {
        this.refType = refType;
        return this;
    }

    public String getRefId() {
        return refId;
    }

    public MetadataDependency setRefId(String refId) {
        this.refId = refId;
        return this;
    }

    @Override
    public String toString() {
        // Only type, name, direction, refType and refName appear here; id, refId and refNamespace
        // are left out.
        return "MetadataDependency [type=" + type +
                ", name=" + name +
                ", dependnecyType=" + dependnecyType +
                ", refType=" + refType +
                ", refName=" + refName + "]";
    }

    public boolean isReferences() {
        // The match ignores case, so "References" also counts; calling this before
        // setDependnecyType throws NullPointerException because the field is still null.
        return dependnecyType.equalsIgnoreCase("references");
    }

    public String getRefNamespace() {
        return refNamespace;
    }

    public MetadataDependency setRefNamespace(String refNamespace) {
        this.refNamespace = refNamespace;
        return this;
    }

    public boolean isReferencedBy() {
        // Any direction other than references counts as referenced-by, including unexpected
        // values; a null direction throws just as isReferences does.
        return !isReferences();
    }

}
