/*
 * A SuperWidget that also implements Widget, so the factory shows it as a WidgetEditPart.
 */
package com.raldefen.renrotix.ztest;

public class SubWidget extends SuperWidget implements Widget {

	public SubWidget(String name) {
		super(name);
	}

}
