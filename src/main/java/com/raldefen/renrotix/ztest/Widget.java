/*
 * Name and index accessors that WidgetEditPart reads from its model.
 */
package com.raldefen.renrotix.ztest;

public interface Widget {

	public void setName(String name);

	public String getName();

	public void setIndex(int index);

	public int getIndex();
}
