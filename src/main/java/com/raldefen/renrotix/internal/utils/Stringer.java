/*
 * Builds text from values appended in sequence, converting each with TypeUtils.toString and
 * turning null into empty text. appendln and appendlnln add one or two newlines after the values.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import org.apache.commons.lang3.StringUtils;

public class Stringer {

	private StringBuilder sb = new StringBuilder();
	private int spaces;
	
	public Stringer appendln(Object ...values) {
		return append(values).append("\n");
	}
	
	public Stringer appendlnln(Object ...values) {
		return append(values).append("\n\n");
	}
	
	public Stringer append(Object ...values) {
		if (values == null)
			return this;
		
		// The indent is written once per append call, before its first value. For example, spaces
		// of 4 pads one space out to four spaces.
		if(spaces > 0)
			sb.append(StringUtils.leftPad(" ", spaces));
		
		for(Object value : values)
			sb.append(Dtils.emptyIfNull(TypeUtils.toString(value)));

		return this;
	}
	
	@Override
	public String toString() {
		return sb.toString();
	}

	public Stringer setSpaces(int spaces) {
		this.spaces = spaces;
		
		return this;
	}
}
