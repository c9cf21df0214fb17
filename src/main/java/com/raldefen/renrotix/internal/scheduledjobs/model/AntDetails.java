package com.raldefen.renrotix.internal.scheduledjobs.model;

/**
 * Holds the Ant script for an Ant task; the setter returns this so calls can be chained.
 */
public class AntDetails {
    private String antScript;

    public String getAntScript() {
        return antScript;
    }

    public AntDetails setAntScript(String antScript) {
        this.antScript = antScript;
        return this;
    }
}
