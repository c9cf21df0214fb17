/*
 * Holds one sObject for the UI. A summary supplies its label, API name and kind flags; optional
 * details supply fields, parents, children and stats; and an optional metadata retrieve result
 * supplies custom fields. The field lookup, the self-reference list, the sorted child
 * relationships and the retrieved-field map are caches built from those inputs. setSobjectDetails
 * and clearDetails reset the caches built from details, and setRetrieveResult rebuilds the field
 * map.
 */
package com.raldefen.renrotix.ui.model;

import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.model.ChildRelationship;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObjectComponent extends Component {

  private SobjectSummary sobjectSummary = null;
  private SobjectDetails sobjectDetails = null;

  private CustomObject retrieveResult = null;
  private List<ChildRelationship> childRelationships = null;

  // Transient fields
  private transient Map<String, SobjectField> fieldByFieldName = null;
  private transient Map<String, CustomField> retrieveFieldsMap = null;
  private transient ArrayList<String> selfRefFields = null;
  /**
   * Created along with the object and pointing back to it, so the group view always reaches this
   * instance.
   */
  private transient ObjectFieldGroups objectFieldGroups = new ObjectFieldGroups(this);

  public ObjectComponent(ComponentGroup group, String fullName) {
    super(group, fullName);
  }

  public ObjectComponent(ConnectionProvider connProvider, String fullName) {
    super(connProvider, fullName);
  }

  public ObjectComponent() {}

  public ObjectFieldGroups getObjectFieldGroups() {
    return objectFieldGroups;
  }

  @Override
  @JsonIgnore
  public boolean isDetailsAvailable() {
    if (sobjectDetails != null) {
      return true;
    }
    return false;
  }

  /**
   * Built on first call if setRetrieveResult never ran, giving an empty map while retrieveResult
   * is null.
   */
  public Map<String, CustomField> getRetrieveFieldsMap() {
    if (retrieveFieldsMap == null) {
      deriveRetrieveFieldsMap();
    }
    return retrieveFieldsMap;
  }

  public CustomObject getRetrieveResult() {
    return retrieveResult;
  }

  public void setRetrieveResult(CustomObject result) {
    this.retrieveResult = result;
    deriveRetrieveFieldsMap();
  }

  /**
   * Keys are field full names with their case kept, and a repeated full name keeps the last field.
   */
  private void deriveRetrieveFieldsMap() {
    retrieveFieldsMap = new HashMap<String, CustomField>();
    if (retrieveResult != null) {
      for (CustomField field : retrieveResult.getFields()) {
        retrieveFieldsMap.put(field.getFullName(), field);
      }
    }
  }

  /**
   * These kind checks delegate to the summary, so each throws NullPointerException if
   * setSobjectSummary was never called.
   */
  @JsonIgnore
  public boolean isMetadataObject() {
    return sobjectSummary.isMetadataObject();
  }

  @JsonIgnore
  public boolean isHistoryObject() {
    return sobjectSummary.isHistoryObject();
  }

  @JsonIgnore
  public boolean isSharingObject() {
    return sobjectSummary.isSharingObject();
  }

  @JsonIgnore
  public boolean isTagObject() {
    return sobjectSummary.isTagObject();
  }

  @JsonIgnore
  public boolean isStandardObject() {
    return sobjectSummary.isStandardDataObject();
  }

  @JsonIgnore
  public boolean isCustomDataObject() {
    return sobjectSummary.isCustomDataObject();
  }

  @JsonIgnore
  public boolean isCustom() {
    return sobjectSummary.isCustom();
  }

  @JsonIgnore
  public boolean isCustomMetadata() {
    return sobjectSummary.isCustomMetadataObject();
  }

  @JsonIgnore
  public boolean isCustomSettings() {
    return sobjectSummary.isCustomSetting();
  }

  /**
   * Reads straight from the details, so it fails while details are null.
   */
  @JsonIgnore
  public List<ParentField> getParentRelationships() {
    return sobjectDetails.getParentFields();
  }

  /** Clear the details from object. */
  public void clearDetails() {
    // The retrieve result and its field map are kept; only state built from details is dropped,
    // and the next getChildRelationships or getSelfRefFields rebuilds from whatever details come
    // next.
    this.sobjectDetails = null;
    this.childRelationships = null;
    this.fieldByFieldName = null;
    this.selfRefFields = null;
  }

  public List<ChildRelationship> getChildRelationships() {
    // A list that is already cached, including one given to setChildRelationShips, is returned as
    // is; with no list and no details the result is null.
    deriveChildRelationships();
    return childRelationships;
  }

  private void deriveChildRelationships() {
    if (childRelationships != null) {
      return;
    }

    if (sobjectDetails != null) {
      childRelationships = new ArrayList<ChildRelationship>();
      for (ChildField childRel : sobjectDetails.getChildRelationships()) {
        ChildRelationship childRelObj = new ChildRelationship(childRel, this);
        childRelationships.add(childRelObj);
      }

      // Ordered case-insensitively by UI text, so "account" sorts before "Contact".
      Collections.sort(childRelationships,
          (o1, o2) -> o1.getUIText().compareToIgnoreCase(o2.getUIText()));
    }
  }

  public void setChildRelationShips(List<ChildRelationship> childRelationShips) {
    this.childRelationships = childRelationShips;
  }

  @Override
  public void wireUpHierarchy(ComponentGroup group) {
    setGroup(group);

    // Points each cached child relationship back at this instance after the group is set.
    if (childRelationships != null) {
      for (ChildRelationship child : childRelationships) {
        child.setObject(this);
      }
    }
  }

  public SobjectStats getSummary() {
    if (sobjectDetails != null) {
      return sobjectDetails.getStats();
    }
    return null;
  }

  /**
   * Unlike getChildRelationships, this rebuilds the list even when one is cached, with the same
   * ordering, and it needs details to be set.
   */
  public void initChildRelationships() {
    List<ChildRelationship> newChildRels = sobjectDetails.getChildRelationships().stream()
        .map(childRel -> new ChildRelationship(childRel, this))
        .sorted((o1, o2) -> o1.getUIText().compareToIgnoreCase(o2.getUIText()))
        .collect(Collectors.toList());

    setChildRelationShips(newChildRels);
  }

  /**
   * Matching ignores case because setSobjectDetails lower-cased the keys, so "Name__c" finds a
   * field named "name__c"; before any details are set the map is null and this throws.
   */
  public SobjectField getFieldByAPI(String api) {
    return fieldByFieldName.get(api.toLowerCase());
  }


  public List<String> getSelfRefFields() {
    if (selfRefFields == null) {
      selfRefFields = new ArrayList<>();
      if (sobjectDetails != null) {
        for (SobjectField field : sobjectDetails.getFields()) {
          // Only the first referenceTo target is compared, case-insensitively, with this object's
          // name: an Account field pointing to Account counts, but a field listing another object
          // first does not.
          if (field.getReferenceTo().size() > 0
              && field.getReferenceTo().get(0).equalsIgnoreCase(sobjectDetails.getName())) {
            selfRefFields.add(field.getName());
          }
        }
      }
    }
    return selfRefFields;
  }

  public SobjectSummary getSobjectSummary() {
    return sobjectSummary;
  }

  public ObjectComponent setSobjectSummary(SobjectSummary sobjectSummary) {
    this.sobjectSummary = sobjectSummary;
    // Also copies label and name into the base fields, which getLabel and getFullName fall back to
    // only while the summary is null; the argument must not be null.
    setLabel(sobjectSummary.getLabel());
    setFullName(sobjectSummary.getName());

    return this;
  }

  public SobjectDetails getSobjectDetails() {
    return sobjectDetails;
  }

  public ObjectComponent setSobjectDetails(SobjectDetails sobjectDetails) {
    this.sobjectDetails = sobjectDetails;
    // Both caches are reset so they never describe the previous details, and null details leave
    // fieldByFieldName null.
    selfRefFields = null;
    fieldByFieldName = null;
    if (sobjectDetails != null) {
      fieldByFieldName = new HashMap<String, SobjectField>();
      for (SobjectField field : this.sobjectDetails.getFields()) {
        fieldByFieldName.put(field.getName().toLowerCase(), field);
      }
    }
    return this;
  }

  @Override
  public String getLabel() {
    if (this.sobjectSummary == null) {
      return super.getLabel();
    }
    return this.sobjectSummary.getLabel();
  }

  @Override
  public String getFullName() {
    if (this.sobjectSummary == null) {
      return super.getFullName();
    }
    return this.sobjectSummary.getName();
  }

  @Override
  public String toString() {
    return new StringBuilder("ObjectComponent [").append(getFullName()).append("]").toString();
  }

  public boolean isKnowledgeArticleObject() {
    return sobjectSummary.isKnowledgeArticleObject();
  }
}
