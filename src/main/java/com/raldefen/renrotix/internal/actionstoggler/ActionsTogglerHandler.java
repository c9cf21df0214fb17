/*
 * Reads and changes whether Salesforce validation rules, Apex triggers, workflow rules and process
 * flows are active for one connection. readCurrentState retrieves rule and trigger metadata into a
 * directory kept on the model, queries FlowDefinition records by SOQL, and turns each entry into
 * an ActionsTogglerItem. deployChanges reads the original files back from that retrieve directory.
 * It builds a package holding only the items the model reports as updated, with their active flag
 * rewritten, and deploys it. Named snapshots of every item's active flag are saved to, listed
 * from, loaded from and deleted from one workspace file.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.metadata.actionstoggler.model.ActionsSavedState;
import com.raldefen.renrotix.internal.metadata.actionstoggler.model.ActionsSavedStateContent;
import com.raldefen.renrotix.internal.metadata.actionstoggler.model.ActionsSavedStateItem;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.sforce.soap.metadata.ApexCodeUnitStatus;
import com.sforce.soap.metadata.ApexTrigger;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FlowDefinition;
import com.sforce.soap.metadata.ValidationRule;
import com.sforce.soap.metadata.Workflow;
import com.sforce.soap.metadata.WorkflowRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsTogglerHandler {
  private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.metadata.actionstoggler.ActionsTogglerHandler");

  /**
   * Used for background jobs, metadata list, retrieve and deploy, SOQL queries and the
   * trigger-to-object map.
   */
  private Connection conn;

  /**
   * Shared workspace singleton that owns the file holding saved snapshots.
   */
  private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
  
  public ActionsTogglerHandler(Connection conn) {
    this.conn = conn;
  }

  /**
   * Runs the read inside conn.runInJob and hands the built model to onSuccess, or any thrown
   * exception to onError, so results reach the caller only through the callbacks.
   */
  public void readCurrentState(ActionsTogglerFilters req, Consumer<ActionsTogglerModel> onSuccess, Consumer<Exception> onError) {
    conn.runInJob("Fetching current enablements...", monitor -> {
      try {
        onSuccess.accept(readCurrentState(req));
      } catch (Exception e) {
        onError.accept(e);
      }
    });
  }
  
  /**
   * Builds the model in a fixed order: flow items from SOQL, then one list and one retrieve of the
   * chosen metadata types, then items parsed from the retrieved files, then audit fields matched
   * from the list results.
   */
  private ActionsTogglerModel readCurrentState(ActionsTogglerFilters req) {
    ActionsTogglerModel model = new ActionsTogglerModel();

    // Flows are read by query rather than retrieved, so FlowDefinition is never added to the types
    // list below.
    if (req.isProcessFlows())
      retrieveProcessFlowsInJob(model);
    
    List<MetadataType> types = new ArrayList<>();
    if (req.isValidationRules())
      types.add(MetadataType.ValidationRule);
    if (req.isTriggers())
      types.add(MetadataType.ApexTrigger);
    if (req.isWorkflowRules())
      types.add(MetadataType.WorkflowRule);
    
    // The list result is kept because it carries the id and the created and modified data that
    // populateAuditFields copies onto items.
    List<MetadataResource> listMetadata = conn.getMetadataHandler().listMetadataByReq(MetadataUtils.createMetadataListReq(types));

    RetrieveResult result = conn.getMetadataHandler().retrieve(listMetadata, new NullProgressMonitor());
    File dir = result.getRetrieveDir();

    // Stored on the model because deployChanges later reads the original trigger, object and
    // workflow files from this directory.
    model.setRetrieveDir(dir);

    // The three extractors run whatever the filters say; each reads only the files the retrieve
    // wrote under its own folder.
    extractTriggersState(model, dir);
    extractValidationRulesState(model, dir);
    extractWorkflowRulesState(model, dir);
    
    populateAuditFields(listMetadata, model);

    return model;
  }

  /**
   * Copies id and audit data onto items whose type and full name match a listed component,
   * ignoring case. For example, a validation rule with full name Account.Rule1 matches the listed
   * ValidationRule Account.Rule1. Unmatched items keep the values they already have.
   */
  private void populateAuditFields(List<MetadataResource> listMetadata, ActionsTogglerModel model) {
    Map<String, MetadataResource> listMetadataMap = Dtils.newMapIgnoreCase();
    for (MetadataResource comp: listMetadata) {
      listMetadataMap.put(comp.getType() + "-" + comp.getFullName(), comp);
    }
    
    for (ActionsTogglerItem item: model.getAllItems()) {
      MetadataResource comp = listMetadataMap.get(item.getType() + "-" + item.getFullName());
      if (comp != null) {
        item.setId(comp.getId());
        item.setCreatedBy(comp.getCreatedByName());
        item.setCreatedAt(comp.getCreatedDate());
        item.setModifiedBy(comp.getLastModifiedByName());
        item.setModifiedAt(comp.getLastModifiedDate());
      }
    }
  }
  
  /**
   * Makes one item per trigger meta file, taking the name from the file name:
   * MyTrigger.trigger-meta.xml gives MyTrigger, which also becomes full name and label. Only
   * status Active counts as active; any other status is inactive.
   */
  private void extractTriggersState(ActionsTogglerModel model, File dir) {
    Dtils.listFiles(new File(dir, "triggers"), "-meta.xml")
      .forEach(file -> {
        ActionsTogglerItem item = new ActionsTogglerItem();
        ApexTrigger trigger = MetadataUtils.readFile(file, ApexTrigger.class);
        
        item.setType(MetadataType.ApexTrigger);
        item.setActive(trigger.getStatus() == ApexCodeUnitStatus.Active);
        item.setVersion(trigger.getApiVersion());
        item.setName(StringUtils.substringBefore(file.getName(), ".trigger-meta.xml"));
        item.setFullName(item.getName());
        item.setLabel(item.getName());
        item.setSobject(getTriggerObjectName(item));
        
        model.add(item);
      });
  }
  
  /**
   * The object is whatever the connection's trigger-to-object map holds under the trigger's name.
   */
  private String getTriggerObjectName(ActionsTogglerItem item) {
    return conn.getTriggerToObjectMap().get(item.getName());
  }

  /**
   * One object file can hold many validation rules, so one item is made per rule. The object comes
   * from the file's base name, so Account.object gives Account, and the full name joins it with
   * the rule name, as in Account.Rule1.
   */
  private void extractValidationRulesState(ActionsTogglerModel model, File dir) {
    Dtils.listFiles(new File(dir, "objects"))
      .forEach(file -> {
        CustomObject obj = MetadataUtils.readFile(file, CustomObject.class);
        for (ValidationRule rule: obj.getValidationRules()) {
          ActionsTogglerItem item = new ActionsTogglerItem();
          item.setType(MetadataType.ValidationRule);
          item.setSobject(FilenameUtils.getBaseName(file.getName()));
          item.setFullName(item.getSobject() + "." + rule.getFullName());
          item.setActive(rule.getActive());
          item.setName(rule.getFullName());
          item.setLabel(rule.getFullName());
          item.setDescription(rule.getDescription());
          
          model.add(item);
        }
      });
  }

  /**
   * Works the same way as validation rules, but over workflow files; for example, rule R1 in
   * Case.workflow becomes Case.R1.
   */
  private void extractWorkflowRulesState(ActionsTogglerModel model, File dir) {
    Dtils.listFiles(new File(dir, "workflows"))
      .forEach(file -> {
        Workflow obj = MetadataUtils.readFile(file, Workflow.class);
        for (WorkflowRule rule: obj.getRules()) {
          ActionsTogglerItem item = new ActionsTogglerItem();
          item.setType(MetadataType.WorkflowRule);
          item.setSobject(FilenameUtils.getBaseName(file.getName()));
          item.setFullName(item.getSobject() + "." + rule.getFullName());
          item.setActive(rule.getActive());
          item.setName(rule.getFullName());
          item.setLabel(rule.getFullName());
          item.setDescription(rule.getDescription());
          
          model.add(item);
        }
      });
  }

  /**
   * Queries all FlowDefinition rows in a job of its own. A flow counts as active when its active
   * version number is present. The version stored is the latest version number, and that is the
   * number deployChanges activates.
   */
  private void retrieveProcessFlowsInJob(ActionsTogglerModel model) {
    conn.runInJob("Retriving Process ", true, monitor -> {
      String soql = "Select Id, MasterLabel,description,ActiveVersion.VersionNumber,LatestVersion.VersionNumber,DeveloperName,CreatedBy.Name,CreatedDate, LastModifiedBy.Name, LastModifiedDate "
                    + "From FlowDefinition";
      
      SoqlQueryState state = conn.executeSoqlAllRows(new SoqlQueryState(conn, soql), monitor);
      
      state.getRecords().forEach(rec -> {
        ActionsTogglerItem item = new ActionsTogglerItem();
        item.setType(MetadataType.FlowDefinition);
        item.setActive(rec.getParentValue("ActiveVersion.VersionNumber").getValue() != null);
        item.setVersion(TypeUtils.toInteger(rec.getParentValue("LatestVersion.VersionNumber").getValue()).intValue());
        item.setName(rec.getString("DeveloperName"));
        item.setLabel(Dtils.firstNotBlank(rec.getString("MasterLabel"), item.getName()));
        item.setDescription(rec.getString("description"));
        item.setCreatedBy(rec.getString("createdby.name"));
        item.setCreatedAt(rec.getDatetime("createddate"));
        item.setModifiedBy(rec.getString("LastModifiedBy.name"));
        item.setModifiedAt(rec.getDatetime("LastModifieddate"));
        item.setId(rec.getId());
        
        model.add(item);
      });
    });
  }
  
  /**
   * Triggers and flows are written into the package as each item is seen. Validation and workflow
   * rules are grouped by object first, because all rules of one object share one file, which is
   * then written once per object. The package uses the session's API version.
   */
  public DeployResult deployChanges(ActionsTogglerModel model, IProgressMonitor monitor) {
    List<ActionsTogglerItem> updatedItems = model.getUpdatedItems();
    
    MetadataPackage pkg = new MetadataPackage(conn.getSfdcSession().getVersion());

    Map<String, List<ActionsTogglerItem>> valRulesByObj = Dtils.newMapIgnoreCase();
    Map<String, List<ActionsTogglerItem>> wfRulesByObj = Dtils.newMapIgnoreCase();
    
    for (ActionsTogglerItem item: updatedItems) {
      if (item.getType() == MetadataType.ApexTrigger) {
        pkg.add(item.getType(), item.getName());
        processApexTrigger(model, pkg.getDir(), item);
      }
      else if (item.getType() == MetadataType.ValidationRule) {
        pkg.add(item.getType(), item.getSobject() + "." + item.getName());
        // Utils.initList yields the list already stored for this object or a new one; the put
        // stores it back so later rules of the same object join it.
        List<ActionsTogglerItem> vals = Utils.initList(valRulesByObj.get(item.getSobject()));
        vals.add(item);
        valRulesByObj.put(item.getSobject(), vals);
      }
      else if (item.getType() == MetadataType.WorkflowRule) {
        pkg.add(item.getType(), item.getSobject() + "." + item.getName());
        List<ActionsTogglerItem> vals = Utils.initList(wfRulesByObj.get(item.getSobject()));
        vals.add(item);
        wfRulesByObj.put(item.getSobject(), vals);
      }
      else if (item.getType() == MetadataType.FlowDefinition) {
        pkg.add(item.getType(), item.getName());
        processFlowDefinition(model, pkg.getDir(), item);
      }
    }

    if (!valRulesByObj.isEmpty())
      processValidationRules(model, valRulesByObj, pkg.getDir());

    if (!wfRulesByObj.isEmpty())
      processWorkflowRules(model, wfRulesByObj, pkg.getDir());

    DeployResult deployResult;
    try {
      deployResult = conn.getMetadataHandler().deploy(pkg.createPackageZipBytes(), monitor);
    } finally {
      // Placed in finally so cleanup still runs when building the zip or the deploy throws.
      pkg.cleanup();
    }
    
    return deployResult;
  }

  /**
   * For each object, re-reads its original file from the retrieve directory and keeps only the
   * changed rules, each with its new active flag. It then writes that trimmed file into the
   * package directory. For example, if Account has R1, R2 and R3 and only R2 changed, the written
   * file holds only R2. Rules are matched by name, ignoring case.
   */
  private void processValidationRules(ActionsTogglerModel model, Map<String, List<ActionsTogglerItem>> valRulesByObj, File dir) {
    for (String obj: valRulesByObj.keySet()) {
      Map<String, ActionsTogglerItem> valRulesByName = Dtils.newMapIgnoreCase();
      
      List<ActionsTogglerItem> valRules = valRulesByObj.get(obj);
      for (ActionsTogglerItem item: valRules) {
        valRulesByName.put(item.getName(), item);
      }
      
      String fileName = "/objects/" + obj + ".object";
      
      CustomObject objDef = MetadataUtils.readFile(new File(model.getRetrieveDir() + fileName), CustomObject.class);
      
      List<ValidationRule> updatedRules = new ArrayList<ValidationRule>();
      for (ValidationRule valRule: objDef.getValidationRules()) {
        ActionsTogglerItem item = valRulesByName.get(valRule.getFullName());
        if (item != null) {
          valRule.setActive(item.isActive());
          updatedRules.add(valRule);
        }
      }
      objDef.setValidationRules(updatedRules.toArray(new ValidationRule[updatedRules.size()]));
      MetadataUtils.writeFile(new File(dir, fileName), objDef);
    }
  }

  /**
   * Same steps as processValidationRules, applied to the object's workflow file: only changed
   * rules are kept, each carrying its new active flag.
   */
  private void processWorkflowRules(ActionsTogglerModel model, Map<String, List<ActionsTogglerItem>> wfRulesByObj, File dir) {
    for (String obj: wfRulesByObj.keySet()) {
      Map<String, ActionsTogglerItem> wfRulesByName = Dtils.newMapIgnoreCase();
      
      for (ActionsTogglerItem item: wfRulesByObj.get(obj)) {
        wfRulesByName.put(item.getName(), item);
      }
      
      String fileName = "/workflows/" + obj + ".workflow";
      
      Workflow def = MetadataUtils.readFile(new File(model.getRetrieveDir() + fileName), Workflow.class);
      
      List<WorkflowRule> updatedRules = new ArrayList<>();
      for (WorkflowRule rule: def.getRules()) {
        ActionsTogglerItem item = wfRulesByName.get(rule.getFullName());
        if (item != null) {
          rule.setActive(item.isActive());
          updatedRules.add(rule);
        }
      }
      
      def.setRules(updatedRules.toArray(new WorkflowRule[updatedRules.size()]));
      MetadataUtils.writeFile(new File(dir, fileName), def);
    }
  }

  /**
   * Writes a FlowDefinition holding the name and, only when active, the item's version as the
   * active version number. For example, an active flow with version 3.0 gets active version 3,
   * while an inactive one gets no active version number.
   */
  private void processFlowDefinition(ActionsTogglerModel model, File dir, ActionsTogglerItem item) {
    FlowDefinition def = new FlowDefinition();
    def.setFullName(item.getName());
    if (item.isActive())
      def.setActiveVersionNumber((int) item.getVersion());
    
    MetadataUtils.writeFile(new File(dir, "flowDefinitions/" + item.getName() + ".flowDefinition"), def);
  }

  private void processApexTrigger(ActionsTogglerModel model, File dir, ActionsTogglerItem item) {
    // Just copy the trigger and meta file but only change the meta file status
    MetadataUtils.copyMetadataFile(model.getRetrieveDir(), "triggers/" + item.getName() + ".trigger", dir);
    
    // Read back from the package directory, not the retrieve directory, so the retrieved original
    // stays unchanged.
    File triggerMetaFile = new File(dir, "triggers/" + item.getName() + ".trigger-meta.xml");
    ApexTrigger trigger = MetadataUtils.readFile(triggerMetaFile, ApexTrigger.class);
    trigger.setStatus(item.isActive() ? ApexCodeUnitStatus.Active : ApexCodeUnitStatus.Inactive);
    MetadataUtils.writeFile(triggerMetaFile, trigger);
  }

  
  /**
   * Applies a saved snapshot's active flags to the model's items, matched by type, object and
   * name, ignoring case. Saved items without a match are skipped, items missing from the snapshot
   * keep their flag, and no other field changes.
   */
  public void loadState(String name, ActionsTogglerModel model) {
    ActionsSavedStateContent content = readContent();
    
    ActionsSavedState state = content.getSavedState(name);
    
    Map<String, ActionsTogglerItem> map = Dtils.newMapIgnoreCase();
    
    for (ActionsTogglerItem item: model.getAllItems()) {
      map.put(getItemMapKey(item), item);
    }
    
    state.getItems().forEach(savedItem -> {
      ActionsTogglerItem otherItem = map.get(getItemMapKey(savedItem));
      if (otherItem != null)
        otherItem.setActive(savedItem.isActive());
    });
    
  }

  /**
   * The key is the type, a dash, then the name, with the object and a dot before the name when the
   * object is not blank. For example, Rule1 on Account gives the type followed by -Account.Rule1,
   * and a flow with no object gives the type followed by -MyFlow.
   */
  private String getItemMapKey(ActionsTogglerItem item) {
    return item.getType() + "-" + (Dtils.isBlank(item.getSobject()) ? item.getName() : (item.getSobject() + "." + item.getName()));
  }

  /**
   * Must build keys exactly like the overload above, or loadState stops matching saved items to
   * model items.
   */
  private String getItemMapKey(ActionsSavedStateItem item) {
    return item.getType() + "-" + (Dtils.isBlank(item.getSobject()) ? item.getName() : (item.getSobject() + "." + item.getName()));
  }
  
  /**
   * Appends a snapshot of each item's type, object, name and active flag under the given name,
   * then rewrites the whole file. The collected list keeps the model's item order even though a
   * parallel stream is used.
   */
  public void saveState(String name, ActionsTogglerModel model) {
    ActionsSavedStateContent content = readContent();
    
    ActionsSavedState state = new ActionsSavedState();
    state.setName(name);
    state.setItems(model.getAllItems().parallelStream().map(this::createSavedStateItem).collect(Collectors.toList()));
    
    content.add(state);
    
    saveContent(content);
  }
  
  private void saveContent(ActionsSavedStateContent content) {
    workspace.saveObject(workspace.getActionsEnablementFile(), content);
  }

  /**
   * Falls back to new empty content when the read gives null or throws. A save that follows a
   * failed read therefore replaces the file with content built from scratch.
   */
  private ActionsSavedStateContent readContent() {
    try {
      return Dtils.firstNotNull(
                                            workspace.readObjectIgnoreErrors(workspace.getActionsEnablementFile(), ActionsSavedStateContent.class), 
                                            new ActionsSavedStateContent());
    }
    catch (Exception e) {
      logger.error("Exception while reading the saved state content so resetting to empty content", e);
      
      return new ActionsSavedStateContent();
    }
  }

  private ActionsSavedStateItem createSavedStateItem(ActionsTogglerItem item) {
    ActionsSavedStateItem savedItem = new ActionsSavedStateItem();
    
    savedItem.setType(item.getType());
    savedItem.setSobject(item.getSobject());
    savedItem.setName(item.getName());
    savedItem.setActive(item.isActive());
    
    return savedItem;
  }

  public List<ActionsSavedState> getSavedStates() {
    return readContent().getSavedStates();
  }

  /**
   * Removes the named snapshots from the content just read, then rewrites the whole file.
   */
  public void deleteStates(List<String> names) {
    ActionsSavedStateContent content = readContent();
    
    content.deleteStates(names);
    
    saveContent(content);
  }
  
}
