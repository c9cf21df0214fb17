package com.raldefen.renrotix.internal.listviewmgmt.model;

import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.sforce.soap.metadata.ListView;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One list view of an object as shown by the list views manager: its retrieved metadata joined
 * with its ListView SOQL row (which may be null). Label and name can be edited and the row marked
 * deleted; the saved values are kept until changesSaved or revertChanges. Full names have the form
 * "Object.Name".
 */
public class ListViewMgmtEntry {
	private String sobject;
	private ListView listview;
	private SfdcRecord record;
	private String savedLabel;
	private String savedName;
	private String label;
	private String name;
	private boolean deleted;
	private List<String> errors = new ArrayList<>();

	public ListViewMgmtEntry(String sobject, ListView listview, SfdcRecord record) {
		this.sobject = sobject;
		this.listview = listview;
		this.record = record;
		this.savedLabel = this.label = listview.getLabel();
		this.savedName = this.name = listview.getFullName();
	}

	public String getSobject() {
		return sobject;
	}

	/**
	 * The metadata with the current label and name applied, ready to deploy inside its object.
	 */
	public ListView getListview() {
		listview.setLabel(label);
		listview.setFullName(name);
		return listview;
	}

	public String getId() {
		return record == null ? null : record.getId();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return sobject + "." + name;
	}

	public String getOldFullName() {
		return sobject + "." + savedName;
	}

	public boolean isLabelChanged() {
		return !Objects.equals(label, savedLabel);
	}

	public boolean isNameChanged() {
		return !Objects.equals(name, savedName);
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isUpdated() {
		return deleted || isLabelChanged() || isNameChanged();
	}

	/**
	 * Accepts the current label and name as saved.
	 */
	public void changesSaved() {
		savedLabel = label;
		savedName = name;
	}

	public void revertChanges() {
		label = savedLabel;
		name = savedName;
		deleted = false;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors == null ? new ArrayList<>() : new ArrayList<>(errors);
	}

	public void clearErrors() {
		errors.clear();
	}

	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public String getScope() {
		return listview.getFilterScope() == null ? null : listview.getFilterScope().name();
	}

	public String getAdvancedFilter() {
		return listview.getBooleanFilter();
	}

	public String getDivision() {
		return listview.getDivision();
	}

	public String getQueue() {
		return listview.getQueue();
	}

	public String getLanguage() {
		return listview.getLanguage() == null ? null : listview.getLanguage().name();
	}

	public int getFieldsCount() {
		return listview.getColumns() == null ? 0 : listview.getColumns().length;
	}

	public int getFiltersCount() {
		return listview.getFilters() == null ? 0 : listview.getFilters().length;
	}

	public String getFieldsString() {
		return listview.getColumns() == null ? "" : String.join(", ", listview.getColumns());
	}

	/**
	 * For example "ACCOUNT.TYPE equals Customer, ACCOUNT.RATING equals Hot".
	 */
	public String getFiltersString() {
		if (listview.getFilters() == null) {
			return "";
		}
		return Arrays.stream(listview.getFilters())
				.map(f -> f.getField() + " " + f.getOperation() + " " + (f.getValue() == null ? "" : f.getValue()))
				.collect(Collectors.joining(", "));
	}

	public String getCreatedBy() {
		return record == null ? null : record.getCreatedByName();
	}

	public ZonedDateTime getCreatedDate() {
		return record == null ? null : record.getCreatedDate();
	}

	public String getModifiedBy() {
		return record == null ? null : record.getModifiedByName();
	}

	public ZonedDateTime getModifiedDate() {
		return record == null ? null : record.getModifiedDate();
	}
}
