/*
 * Rebuilds the metadata database from the workspace's cached JSON files. initDb decides whether to
 * rebuild. recreateDb shuts the engine down, deletes the database directory and starts the engine
 * again. It then inserts connections first and, per connection, objects, their fields, child
 * relationships, picklist values and metadata components. Every insert goes through saveEntities,
 * which reads the bean properties named by a MetadataDbInfo layout and converts them to the column
 * type in getValue. The initDone flag is shared state: it is cleared at the start of a rebuild and
 * set only when the rebuild finishes.
 */
package com.raldefen.renrotix.internal.metadatadb;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.metadata.model.MetadataList;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.metadatadb.model.Record;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class MetadataDbService {
  
  /**
   * Single shared instance; the private constructor keeps other code from creating more.
   */
  public static MetadataDbService instance = new MetadataDbService();
  
  private boolean initDone;

  private MetadataDbService() {
  }
  
  /**
   * Rebuilds when asked to, when the database is missing, or when no rebuild has completed since
   * start-up or since clearCache. initDone starts false, so the first call always rebuilds.
   */
  public void initDb(boolean recreate, IProgressMonitor monitor) {
    if (recreate || !MetadataDbEngine.instance.isDbExists() 
        || !initDone) {
      recreateDb(monitor);
    }
  }

  private void recreateDb(IProgressMonitor monitor) {
    // Cleared first so that if any step below throws, the next initDb call rebuilds again.
    initDone = false;
    MetadataDbEngine.instance.shutdown();
    
    WorkspaceManager workspace = WorkspaceManager.INSTANCE;
    // Drops the whole database directory so the engine starts from an empty store.
    Dtils.deleteDirQuietly(new File(workspace.getCommonDir() + "/db"));
    MetadataDbEngine.instance.init(monitor);
    // Connection rows go in before any other table because every other table's conn column
    // references conn(rid).
    saveEntities(MetadataDbInfo.getConnInfo()
        , ConnectionService.INSTANCE.getConnections().stream()
            .map(c -> c.getConnConfig())
            .collect(Collectors.toList()), null);
    
    for (Connection conn: ConnectionService.INSTANCE.getConnections()) {
      monitor.setTaskName("Initializing DB for Connection: " + conn.getName() + "...");
      List<SobjectDetails> sobjs = Dtils.listFiles(
            new File(workspace.getSobjectsDetailsCacheDir(conn)))
          .stream()
          .map(sfile -> {
            // Files that yield no SobjectDetails become null and are filtered out, so one bad
            // cache file skips only that object.
            return JsonMapper.INSTANCE.readFile(sfile, SobjectDetails.class)
                .orElse(null);
          })
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
      if (!sobjs.isEmpty()) {
        saveEntities(MetadataDbInfo.getObjectInfo(), sobjs, 
            Dtils.mapOf("conn", conn.getName()));
  
        for (SobjectDetails sobj: sobjs) {
          monitor.setTaskName("Initializing DB for Connection: " + conn.getName() 
            + ", Object: " + sobj.getName() + "...");
          saveEntities(MetadataDbInfo.getFieldInfo(), sobj.getFields(), 
              Dtils.mapOf("conn", conn.getName(), "object", sobj.getName()));
          saveEntities(MetadataDbInfo.getChildFieldInfo(), sobj.getChildRelationships(), 
              Dtils.mapOf("conn", conn.getName(), "object", sobj.getName()));
  
          for (SobjectField fld: sobj.getFields()) {
            // getPicklistValues must not return null here. Fields without values are skipped, and
            // each field's values go in one batch keyed by conn, object and field.
            if (!fld.getPicklistValues().isEmpty()) {
              saveEntities(MetadataDbInfo.getPicklistValueInfo(), fld.getPicklistValues(), 
                  Dtils.mapOf("conn", conn.getName(), "object", sobj.getName()
                      , "field", fld.getName()));
            }
          }
        }
      }
      
      initMetadata(conn, monitor);
    }
    initDone = true;
  }

  private void initMetadata(Connection conn, IProgressMonitor monitor) {
    WorkspaceManager workspace = WorkspaceManager.INSTANCE;
    
    List<MetadataList> comps = Dtils.listFiles(
          new File(workspace.getServerMetadataListDir(conn)))
        .stream()
        .map(sfile -> {
          System.out.println("Reading file " + sfile);
          return Dtils.tryOf(() -> {
            return JsonMapper.INSTANCE.readFile(sfile, MetadataList.class)
                .orElse(null);
          })
          .orElse(null);
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    for (MetadataList list: comps) {
      monitor.setTaskName("Initializing DB for Connection: " + conn.getName() 
                          + ", Metadata Type: " + list.getType() + "...");

      saveEntities(MetadataDbInfo.getMetadataInfo(), list.getComponents(), 
            Dtils.mapOf("conn", conn.getName()));
    }
  }

  /**
   * Turns each element of the list into a Record and inserts all of them into the layout's table
   * in one engine call; null or empty input inserts nothing. Property descriptors come from the
   * first element only, so every element must be of the same class.
   */
  private void saveEntities(MetadataDbObject info, List<?> any, Map<String, Object> commonValues) {
    if (any == null || any.isEmpty()) {
      return;
    }

    List<Record> recs = new ArrayList<>();
    Map<String, PropertyDescriptor> pdMap = Utils.getPdMap(any.get(0));
    for (Object obj: any) {
      Record rec = new Record();
      if (commonValues != null) {
        for (String val: commonValues.keySet()) {
          // Common values are set before the columns. Columns with a blank property or column name
          // are skipped below, so these values are not overwritten.
          rec.set(val, commonValues.get(val));
        }
      }
      for (MetadataDbField fld: info.getFields()) {
        if (Dtils.isBlank(fld.getDbName()) || Dtils.isBlank(fld.getJavaName())) {
          continue;
        }
        Object value = getValue(pdMap, obj, fld);
        rec.set(fld.getDbName(), value);
      }
      recs.add(rec);
    }
    
    MetadataDbEngine.instance.insert(info.getName(), recs);
  }

  private Object getValue(Map<String, PropertyDescriptor> pdMap, Object obj, MetadataDbField fld) {
    // A null value is returned as is, whatever the column type. Enums become their constant name
    // before conversion, so an enum stored in a string column keeps that name. A type other than
    // the four handled throws UnsupportedOperationException.
    Object value = Utils.getObjectValue(obj, pdMap, fld.getJavaName());
    if (value == null) {
      return value;
    }
    if (value instanceof Enum) {
      value = ((Enum) value).name(); 
    }
    if (fld.getType() == FieldType.boolean_) {
      return TypeUtils.toBoolean(value);
    }
    if (fld.getType() == FieldType.string) {
      return TypeUtils.toString(value);
    }
    if (fld.getType() == FieldType.int_) {
      return TypeUtils.toInteger(value);
    }
    if (fld.getType() == FieldType.datetime) {
      return TypeUtils.toSqlTimestamp(value);
    }
    throw new UnsupportedOperationException("Field of type " + fld.getType()
        + " is not supported!");
  }
  
  public MetadataDbService setInitDone(boolean initDone) {
    this.initDone = initDone;
    return this;
  }

  /**
   * Forces the next initDb call to rebuild the whole database.
   */
  public void clearCache() {
    setInitDone(false);
  }
  
}
