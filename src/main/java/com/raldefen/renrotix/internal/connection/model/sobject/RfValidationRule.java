/*
 * Validation rule held in public fields; its name and namespace fields are separate from
 * Component's, so getName and getNamespace do not read them.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

public class RfValidationRule extends Component{

	public boolean active;
	public String name;
	public String description;
	public String namespace;
	public String errorCondition;
	public String errorDisplayField;
	public String errorMessage;
	
}
