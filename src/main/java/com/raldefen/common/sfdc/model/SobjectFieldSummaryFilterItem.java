package com.raldefen.common.sfdc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One filter criterion of a roll-up summary field.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SobjectFieldSummaryFilterItem {
	private String field;
	private String operation;
	private String value;
	private String valueField;
}
