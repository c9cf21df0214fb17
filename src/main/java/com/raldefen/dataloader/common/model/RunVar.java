/*
 * Holds a named run variable with a description and a value; setters return this for chaining.
 */
package com.raldefen.dataloader.common.model;

public class RunVar {
    /**
     * Fields are package-private, so classes in this package can read them without the getters.
     */
    String name;
    String description;
    String value;

    public RunVar() {
    }

    /**
     * Leaves value null until setValue is called.
     */
    public RunVar(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public RunVar setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RunVar setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getValue() {
        return value;
    }

    public RunVar setValue(String value) {
        this.value = value;
        return this;
    }
}
