package com.raldefen.common.core.utils;

/**
 * Anything that has a label to show in the UI.
 */
public interface UILabelProvider {
	String getUILabel();
}
