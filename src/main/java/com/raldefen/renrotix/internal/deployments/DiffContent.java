/*
 * Holds a named pair of source and target values plus an optional code language, and works out how
 * the two differ. getDiffStatus computes the status on its first call and caches it in diffStatus.
 * The setters never clear that cache, so source and target must be set before the first call. The
 * setters return this, so calls can be chained.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;

public class DiffContent {
	private String name;
	private Object source;
	private Object target;
	private CodeLanguage lang;
	private DiffStatus diffStatus;
	
	public DiffContent(String name, Object source, Object target) {
		super();
		this.name = name;
		this.source = source;
		this.target = target;
	}
	public String getName() {
		return name;
	}
	public DiffContent setName(String name) {
		this.name = name;
		return this;
	}
	public Object getSource() {
		return source;
	}
	public DiffContent setSource(Object source) {
		this.source = source;
		return this;
	}
	public Object getTarget() {
		return target;
	}
	public DiffContent setTarget(Object target) {
		this.target = target;
		return this;
	}
	public CodeLanguage getLang() {
		return lang;
	}
	public DiffContent setLang(CodeLanguage lang) {
		this.lang = lang;
		return this;
	}
	
	public DiffStatus getDiffStatus() {
		if ( diffStatus == null) {
			diffStatus = calculateDiffStatus();
		}
		return diffStatus;
	}
	
	/**
	 * Checks run in this order: both null gives same, only source null gives deleted, only target
	 * null gives added. Otherwise the values are compared and any difference gives modified.
	 */
	private DiffStatus calculateDiffStatus() {
		if ( source == null && target == null ) {
			return DiffStatus.same;
		} else if ( source == null ) {
			return DiffStatus.deleted;
		} else if ( target == null ) {
			return DiffStatus.added;
		} else {
			// A byte[] source is compared by content hash, because equals on arrays compares
			// identity. Any other source falls back to its own equals.
			if ( source instanceof byte[]) {
				if ( isBinaryContentSame((byte[])source, target)) {
					return DiffStatus.same;
				}
			} else {
				if ( source.equals(target)) {
					return DiffStatus.same;
				}
			}
			return DiffStatus.modified;
		}
	}
	
	private boolean isBinaryContentSame(byte[] thisContent, Object otherContent) {
		// A target that is not a byte[] is turned into bytes through toString() with the platform
		// default charset. For example, a byte[] source holding the bytes of "abc" and a String
		// target "abc" hash the same and count as same.
		byte[] otherBytes = ( otherContent instanceof byte[] ) ? (byte[])otherContent : otherContent.toString().getBytes();
		return Dtils.getMd5Hash(thisContent).equals(Dtils.getMd5Hash(otherBytes));
	}
}
