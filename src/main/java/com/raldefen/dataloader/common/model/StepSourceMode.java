/*
 * Marks a step source as input or output, with a predicate for each.
 */
package com.raldefen.dataloader.common.model;

public enum StepSourceMode {
    input,
    output;

    public boolean isInput()
    {
        if (this == input)
            return true;
        return false;
    }

    public boolean isOutput()
    {
        if (this == output)
            return true;
        return false;
    }
}
