/*
 * Fills a method-entry log entry from its pipe-separated detail string. After the superclass
 * handles the details, it marks the code unit as a method and reads a line number from
 * getDetails1. It then takes the third pipe token as the method name, which also becomes the code
 * unit name.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodBeginEntry extends DebugLogCallStackEntry {
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.metadata.debuglog.model.DebugLogMethodBeginEntry");

	private String method;

	public MethodBeginEntry() {
	}

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Method);

		Dtils.runQuietly(() -> {
			//Ex: ...|[12]|01p000000000000AAA|SampleClass.sampleMethod()
			setCodeLineNum(Dtils.tryOf(() -> TypeUtils.toInteger(getDetails1())).orElse(-1));
		});
		Dtils.runQuietly(() -> {
			String[] splits = StringUtils.splitPreserveAllTokens(details, "|");
			try {
				// splitPreserveAllTokens keeps empty tokens, so "x||y" gives x, an empty token and
				// y, with y at index 2. With fewer than three tokens, method and the code unit
				// name become null.
				method = splits.length>2?splits[2]:null;
				setCodeUnitName(method);
			} catch(Exception e) {
				System.out.println("Error while parsing "+details);
				e.printStackTrace();
				logger.warn("Error while parsing "+details+" "+e.toString());
			}
		});
	}

	public String getMethod() {
		return method;
	}
}
