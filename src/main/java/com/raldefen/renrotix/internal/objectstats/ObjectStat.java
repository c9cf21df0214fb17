/*
 * Plain data holder with one public field per statistic gathered for a single object. It covers
 * descriptive attributes and capability flags, counts of fields by kind, flags for the presence of
 * common system fields, and creation and modification audit details. ObjectStatsService fills an
 * instance field by field, and the stats grid's column accessors read it. The fields enforce
 * nothing themselves: counts start at 0, flags at false and references at null until assigned.
 */
package com.raldefen.renrotix.internal.objectstats;

import java.time.ZonedDateTime;

public class ObjectStat {
	public String id;
	public String name;
	public String label;
	public String crud;
	public String type;
	public String namespace;
	/**
	 * The stats service stores -1 here when the object reports no record count, so 0 means the
	 * object is known to be empty.
	 */
	public int recordCount;
	public String keyPrefix;
	public boolean undeletable;
	public boolean layoutable;
	public boolean compactLayoutable;
	public boolean searchLayoutable;
	public boolean mergable;
	public boolean replicatable;
	public boolean retrieveable;
	public boolean searchable;
	public boolean triggerable;
	public boolean activatable;
	public boolean feedEnabled;
	public boolean customizable;
	public boolean workflowEnabled;
	public boolean processEnabled;
	public boolean autoActivityCapture;
	public boolean everCreatable;
	public boolean everUpdatable;
	public boolean everDeletable;
	public String internalSharing;
	public String externalSharing;
	/**
	 * Set from SfdcRefData's tooling-object check on the object name, not from the describe data.
	 */
	public boolean toolingApiOnly;
	
	public int totalFields;
	public int standardFields;
	public int customFields;
	public int parentFields;
	public int childFields;
	public int recordTypes;
	public int triggers;
	public int workflows;
	public int dateFields;
	public int datetimeFields;
	public int booleanFields;
	public int numberFields;
	public int currencyFields;
	public int percentFields;
	public int urlFields;
	public int phoneFields;
	public int emailFields;
	public int localPicklistFields;
	public int globalPicklistFields;
	public int lookupFields;
	public int mdFields;
	public int longTextFields;
	public int richTextFields;
	public int formulaFields;
	public int requiredFields;
	
	public boolean hasId;
	public boolean hasName;
	public boolean hasCreatedDate;
	public boolean hasCreatedBy;
	public boolean hasLastModifiedBy;
	public boolean hasLastModifiedDate;
	public boolean hasSystemModStamp;
	public boolean hasIsDeleted;
	
	public String createdBy;
	public ZonedDateTime createdDate;
	public String modifiedBy;
	public ZonedDateTime modifiedDate;
	public int timeFields;
	public int jsonFields;
	public int stringFields;
	public int multipicklistFields;
	public int locationFields;
	public int encryptedFields;
	public int base64Fields;
	public int addressFields;
}
