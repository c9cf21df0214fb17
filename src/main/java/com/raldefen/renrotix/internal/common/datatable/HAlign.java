/*
 * Maps three horizontal alignments to a config label string and to NatTable's
 * HorizontalAlignmentEnum.
 */
package com.raldefen.renrotix.internal.common.datatable;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public enum HAlign {
	left("RENROTIX_HALIGN_LEFT"),
	center("RENROTIX_HALIGN_CENTER"),
	right("RENROTIX_HALIGN_RIGHT");
	
	private String configLabel;
	
	HAlign(String configLabel) {
		this.configLabel = configLabel;
	}
	
	public String getConfigLabel() {
		return configLabel;
	}
	
	/**
	 * left and right map directly; center falls through to CENTER.
	 */
	public HorizontalAlignmentEnum toNattableEnum() {
		if (this == left) return HorizontalAlignmentEnum.LEFT;
		else if (this == right) return HorizontalAlignmentEnum.RIGHT;

		return HorizontalAlignmentEnum.CENTER;
	}
}
