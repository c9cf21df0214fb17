/*
 * Holds named variables and swaps each ${name} placeholder in a string for the variable's value,
 * with a null value giving empty text.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.type.TypeUtils;

import java.util.HashMap;
import java.util.Map;

public class VarHandler {
    private Map<String, Object> vars = new HashMap<>();

    public VarHandler addVars(Map<String, Object> vars) {
        this.vars.putAll(vars);

        return this;
    }

    public String replace(String value) {
        for(String key : vars.keySet()) {
            Object varValue = vars.get(key);
            // Plain text replacement, one pass per key in map order.
            value = value.replace("${"+key+"}", varValue == null ? "" : TypeUtils.toString(varValue));
        }

        return value;
    }
}
