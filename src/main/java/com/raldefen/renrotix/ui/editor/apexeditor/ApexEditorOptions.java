/*
 * JSON-serializable Apex editor settings; skipVariables turns off variable substitution before
 * execution, and the setter returns this for chaining.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

import com.raldefen.common.core.json.JsonSerializable;

public class ApexEditorOptions implements JsonSerializable {

	public static ApexEditorOptions DEFAULT = new ApexEditorOptions();

	private boolean skipVariables;

	public boolean isSkipVariables() {
		return skipVariables;
	}

	public ApexEditorOptions setSkipVariables(boolean skipVariables) {
		this.skipVariables = skipVariables;
		return this;
	}

}
