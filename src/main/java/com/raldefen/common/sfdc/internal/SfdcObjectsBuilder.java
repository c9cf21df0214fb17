/*
 * Converts a partner API describe result into the application's Sobject model, turning each field
 * into a SobjectField and keeping the names of the child relationships.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Builds the sobject model from a partner describe result.
 */
public class SfdcObjectsBuilder {

	public Sobject createSobjectAndChildren(DescribeSObjectResult result) {
		Sobject sobj = new Sobject().setName(result.getName()).setLabel(result.getLabel());
		// Fields keep describe order.
		sobj.setFields(Arrays.stream(result.getFields()).map(this::createField).collect(Collectors.toList()));
		for (ChildRelationship rel : result.getChildRelationships()) {
			// Child relationships without a relationship name cannot be referred to by name, so
			// they are left out.
			if (rel.getRelationshipName() != null)
				sobj.getChildRelationships().add(rel.getRelationshipName());
		}
		return sobj;
	}

	private SobjectField createField(Field field) {
		// The field type code is mapped through SfdcFieldType.fromCode; the relationship name
		// becomes the parent field name and referenceTo lists the sobjects a lookup can point to.
		return new SobjectField().setName(field.getName()).setLabel(field.getLabel())
				.setType(SfdcFieldType.fromCode(field.getType().toString())).setCreateable(field.isCreateable())
				.setUpdateable(field.isUpdateable()).setParentFieldName(field.getRelationshipName())
				.setParentSobjects(Arrays.asList(field.getReferenceTo()));
	}
}
