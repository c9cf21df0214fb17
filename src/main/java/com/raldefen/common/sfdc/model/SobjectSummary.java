package com.raldefen.common.sfdc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An sobject as listed by describeGlobal.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SobjectSummary {
	private String name;
	private boolean createable;
	private boolean updateable;
	private ObjectType objectType;
}
