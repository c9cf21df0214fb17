/*
 * Lists the org's custom objects with a metadata list request for the CustomObject type, and saves
 * them in the workspace so that later calls reuse the saved list unless a refresh is forced.
 * getObjects reads the saved content, falls back to getCustomObjects, stamps the refresh time and
 * writes the new list back. One shared instance, reached through the static field, serves all
 * callers.
 */
package com.raldefen.renrotix.internal.schemalist;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.schemalist.model.SchemaContent;
import com.raldefen.renrotix.internal.schemalist.model.SchemaItem;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.time.ZonedDateTime;
import java.util.List;

public class SchemListService {
  public static SchemListService instance = new SchemListService();

  private static WorkspaceManager workspace = WorkspaceManager.INSTANCE;

  private SchemListService() {
  }

  public List<SchemaItem> getObjects(Connection conn, boolean force) {
    // With force set, the saved list is not read at all and a fresh fetch follows.
    SchemaContent content = force ? null : workspace.readObjectIgnoreErrors(workspace.getSchemaListObject(conn), SchemaContent.class);
    // An empty saved list counts as a miss, so for an org with no custom objects the metadata call
    // runs again on every request.
    if(content != null && content.items.size() > 0) { return content.items; }
    content = new SchemaContent();
    content.refreshedAt = ZonedDateTime.now();
    content.items = getCustomObjects(conn);
    workspace.saveObject(workspace.getSchemaListObject(conn), content);
    return content.items;
  }

  private List<SchemaItem> getCustomObjects(Connection conn) {
    // Each returned component becomes one SchemaItem that copies its name, namespace, and created
    // and last-modified ids, names and dates.
    MetadataListResult result = conn.getMetadataList(Dtils.listOf(new MetadataListReq(MetadataType.CustomObject)), true);
    return Dtils.mapValues(result.getComponents(), it -> {
      SchemaItem item = new SchemaItem();
      item.name = it.getName();
      item.namespace = it.getNamespace();
      item.createdAt = it.getCreatedDate();
      item.createdById = it.getCreatedById();
      item.createdByIdName = it.getCreatedByName();
      item.modifiedAt = it.getLastModifiedDate();
      item.modifiedById = it.getLastModifiedById();
      item.modifiedByIdName = it.getLastModifiedByName();
      return item;
    });
  }
}
