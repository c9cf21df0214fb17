/*
 * Groups one metadata component, identified by type, namespace, name and id, with the list of
 * MetadataDependency edges found for it. Setters return this for chaining.
 */
package com.raldefen.renrotix.internal.metadatadependency.model;

import com.raldefen.common.sfdc.model.MetadataType;

import java.util.ArrayList;
import java.util.List;

public class MetadataDependencyComponent {
    private MetadataType type;
    private String namespace;
    private String name;
    private String id;
    /**
     * Starts as an empty mutable list, so callers can add edges through getDependencies without
     * calling the setter first.
     */
    private List<MetadataDependency> dependencies = new ArrayList<>();

    public MetadataType getType() {
        return type;
    }
    public MetadataDependencyComponent setType(MetadataType type) {
        this.type = type;
        return this;
    }
    public String getName() {
        return name;
    }
    public MetadataDependencyComponent setName(String name) {
        this.name = name;
        return this;
    }
    public List<MetadataDependency> getDependencies() {
        return dependencies;
    }
    /**
     * Replaces the list object itself, so later changes made through the old list no longer show
     * up here; passing null makes getDependencies return null.
     */
    public MetadataDependencyComponent setDependencies(List<MetadataDependency> dependencies) {
        this.dependencies = dependencies;
        return this;
    }
    public String getId() {
        return id;
    }
    public MetadataDependencyComponent setId(String id) {
        this.id = id;
        return this;
    }
    public String getNamespace() {
        return namespace;
    }
    public MetadataDependencyComponent setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }
}
