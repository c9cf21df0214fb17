/*
 * Shared, eagerly created factory that picks the Component subclass for a ComponentType and stamps
 * that type on the new instance.
 */
package com.raldefen.renrotix.ui.model;

import com.raldefen.renrotix.internal.model.ComponentType;

public class ComponentFactory {
	private static ComponentFactory instance = new ComponentFactory();

	public static ComponentFactory getDefault() {
		return instance;
	}

	public Component createComponent(ComponentType type) {
		Component component  = null;
		// A null type throws NullPointerException at the switch, and any type not listed gets a
		// plain Component.
		switch(type) {
		case OBJECTS: component = new ObjectComponent(); break;
		case STATIC_RESOURCES: component = new StaticResource(); break;
		default: component =  new Component(); 
		}

		component.setType(type);

		return component;
	}
}
