/*
 * Tree node for one sObject field. Its label combines the field's label, its name, and its type
 * marked with "*" when required. Picklist fields expand into sorted picklist value nodes only
 * under a paid license. An optional parent prefix turns the field name into a dotted qualified
 * name for fields reached through a relationship.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ImageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class ExplorerField extends ExplorerBase {

	private SobjectField field;

	/**
	 * Prefix put before the field name in the qualified name, e.g. "CreatedBy"
	 * gives "CreatedBy.Name".
	 */
	private String parentPrefix;

	public ExplorerField(ExplorerFields parent, SobjectField source) {
		super(parent, source);
		this.field = source;
	}

	@Override
	public StyledString getLabelInternal() {
		return getLabelStyledString(field.getLabel(), field.getName(), getSuffix());
	}

	private String getSuffix() {
        // The type text gets a "*" suffix when the field is required, so a required field shows
        // its type followed by "*".
        return field.getType()+(field.isRequired()? "*" : "");
	}
	
	@Override
	public Image getImage() {
		if (image == null) {
			image = ImageProvider.getImage(field);
		}
		return image;
	}

    @Override
    public boolean hasChildren() {
        if(field.isTypePicklist() && LicenseLimits.instance.isPaid()) {
            return true;
        }
        return false;
    }

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		if(field.isTypePicklist() && LicenseLimits.instance.isPaid()) {
			// The raw List cast lets the ExplorerPicklistValue list be returned as
			// List<ExplorerBase>. The values are ordered by their label text.
			return (List) field.getPicklistValues().stream()
			.map(val -> new ExplorerPicklistValue(this, val))
			.sorted(TypeUtils.compare(v -> v.getLabelInternal().toString()))
			.collect(Collectors.toList());
		} else {
			return new ArrayList<>();
		}
	}

	@Override
	public String toString() {
		return "ExplorerField [" + conn.getName() + "/" + field.getUILabel() + "]";
	}

	public String getParentPrefix() {
		return parentPrefix;
	}

	/**
	 * Returns this so the call can be chained after the constructor, as ExplorerFields does.
	 */
	public ExplorerField setParentPrefix(String parentNamePrefix) {
		this.parentPrefix = parentNamePrefix;
		return this;
	}
	
	public String getQualifiedName() {
		// A null or blank prefix yields the bare field name; otherwise the prefix and the name are
		// joined with a dot.
		return Dtils.isBlank(parentPrefix) ? field.getName() : parentPrefix+"."+field.getName();
	}

	public SobjectField getField() {
		return field;
	}
}
