/*
 * Analysis result row for one field, extending FdaField with the profile name, the analysis time
 * and the processed record count. Setters return this, so a row can be built in one chained
 * expression.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaField;

import java.time.ZonedDateTime;

public class FieldInfoFieldAnalysisStats extends FdaField {
	private String profileName;
	private ZonedDateTime analyzedAt;
	private int recordsProcessed;

	public String getProfileName() {
		return profileName;
	}

	public FieldInfoFieldAnalysisStats setProfileName(String profileName) {
		this.profileName = profileName;
		return this;
	}

	public ZonedDateTime getAnalyzedAt() {
		return analyzedAt;
	}

	public FieldInfoFieldAnalysisStats setAnalyzedAt(ZonedDateTime analyzedAt) {
		this.analyzedAt = analyzedAt;
		return this;
	}

	public int getRecordsProcessed() {
		return recordsProcessed;
	}

	public FieldInfoFieldAnalysisStats setRecordsProcessed(int recordsProcessed) {
		this.recordsProcessed = recordsProcessed;
		return this;
	}

}
