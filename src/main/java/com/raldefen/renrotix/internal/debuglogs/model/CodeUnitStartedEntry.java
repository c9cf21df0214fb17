/*
 * Classifies a code-unit start entry into a CodeUnitType and a display name, using detail fields
 * the superclass has already parsed. The line number comes from the first detail. The type and
 * name come from a chain of tests on the second detail and the full details text, and the first
 * test that matches wins. A parsing error is printed and logged, and the entry keeps whatever type
 * and name were set before it.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeUnitStartedEntry extends DebugLogCallStackEntry {
	
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.metadata.debuglog.model.DebugLogMethodBeginEntry");
	private String method;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		Dtils.runQuietly(() -> {
			// A first detail that cannot be converted to an integer gives line number -1.
			setCodeLineNum(Dtils.tryOf(() -> TypeUtils.toInteger(getDetails1())).orElse(-1));
		});
		Dtils.runQuietly(() -> {
			try {
				
				String codeInfo = getDetails();
				// Blank details still get a generic type and name, so every entry can be
				// displayed.
				if (Dtils.isBlank(codeInfo)) {
					this.setCodeUnitType(CodeUnitType.CodeUnit);
					this.setCodeUnitName("Code Unit");
					return;
				}
				
				// The second detail is tested before any substring test on the full text, so Aura
				// and view-state entries are classified by it alone.
				if ("aura".equalsIgnoreCase(getDetails2())) {
					this.setCodeUnitType(CodeUnitType.Aura);
					this.setCodeUnitName("Aura");
				} else if ("Visualforce View State".equalsIgnoreCase(getDetails2())) {
					this.setCodeUnitType(CodeUnitType.VF);
					this.setCodeUnitName("Visualforce View State");
				} else if (codeInfo.contains("FutureHandler")) {
					this.setCodeUnitType(CodeUnitType.FutureJob);
					if (codeInfo.contains("state load")) {
						this.setCodeUnitName("State Load");
					} else {
						this.setCodeUnitName("Future Job");
					}
				} else if (codeInfo.contains("Validation:")) {
					this.setCodeUnitType(CodeUnitType.Validations);
					// Takes the text after the first colon, so "Validation:Account" gives
					// "Account".
					this.setCodeUnitName(StringUtils.substringAfter(codeInfo, ":"));
				} else if (codeInfo.contains("execute_anonymous_apex")) {
					this.setCodeUnitType(CodeUnitType.AnonymousApex);
					this.setCodeUnitName("AnonymousApex");
				} else if (codeInfo.contains("Workflow:")) {
					this.setCodeUnitType(CodeUnitType.Workflows);
					this.setCodeUnitName(StringUtils.substringAfter(codeInfo, ":"));
				} else if (codeInfo.contains("VFRemote:")) {
					this.setCodeUnitType(CodeUnitType.VFRemote);
					this.setCodeUnitName(StringUtils.substringAfter(codeInfo, "VFRemote: "));
				} else if (codeInfo.contains("VF:")) {
					this.setCodeUnitType(CodeUnitType.VF);
					this.setCodeUnitName(StringUtils.substringAfter(codeInfo, "VF: "));
				} else if (codeInfo.contains("trigger event")) {
					this.setCodeUnitType(CodeUnitType.Trigger);
					// For a third detail "MyTrig on Account trigger event BeforeInsert" this
					// yields "MyTrig (Account BeforeInsert)". Without " trigger", substringBetween
					// returns null and trim throws into the catch below.
					String name = StringUtils.substringBefore(getDetails3(), " on ").trim();
					String sobject = StringUtils.substringBetween(getDetails3(), " on ", " trigger").trim();
					String type = StringUtils.substringAfter(getDetails3(), " event ").trim();
					this.setCodeUnitName(name + " (" + sobject + " " + type +")"); 
				} else {
					this.setCodeUnitType(CodeUnitType.Method);
					this.setCodeUnitName(getDetails3());
				}
			} catch(Exception e){
				System.out.println("Error while parsing " + details);
				e.printStackTrace();
				logger.warn("Error while parsing " + details + " " + e.toString());
			}
		});
	}
	
	public String getMethod() {
		return method;
	}

}
