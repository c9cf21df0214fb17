package com.raldefen.dataloader.common.model;

/**
 * What a value lookup does when it finds no match (throw_error, set_null) or several matches
 * (throw_error, pick_first).
 */
public enum LookupMatchMode {
	throw_error,
	set_null,
	pick_first
}
