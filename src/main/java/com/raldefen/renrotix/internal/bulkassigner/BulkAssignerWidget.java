/*
 * Shows the bulk assigner panel: a toolbar with a Select Users button and a status text sits above
 * a tab folder of five assigner widgets. Three tabs handle permission set kinds, and two handle
 * public groups and queues. Picking users opens a user picker seeded with the current selection.
 * On OK the new list replaces the selection, the status is refreshed, and the same list is passed
 * to every tab through setUsers.
 */
package com.raldefen.renrotix.internal.bulkassigner;

import com.raldefen.renrotix.internal.bulkassigner.groups.GroupAssignerWidget;
import com.raldefen.renrotix.internal.bulkassigner.permsets.PermsetAssignerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareusers.CompareUsersEntityType;
import com.raldefen.renrotix.internal.compareusers.GlobalUserPickerDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Panel for bulk assigner tool
 */
public class BulkAssignerWidget extends ConnectionColorComposite {
  
  private RfeTabFolder tabFolder;
  private RfeToolBar tb;
  /**
   * Starts empty so that updateStatus in the constructor, and the first picker dialog, work before
   * any selection exists.
   */
  private List<UserRecord> selectedUsers = new ArrayList<>();
  /**
   * Fields are assigned inside the addTab calls so that selectUsers can push users to each tab
   * later.
   */
  private PermsetAssignerWidget permAssigner;
  private PermsetAssignerWidget permLicenseAssigner;
  private PermsetAssignerWidget permGroupsAssigner;
  private GroupAssignerWidget groupsAssigner;
  private GroupAssignerWidget queuesAssigner;

  public BulkAssignerWidget(Composite parent, Connection conn) {
    super(parent, conn);
    
    // Built before the tabs so it sits above them, and before updateStatus, which writes into tb.
    createToolbar();
    
    tabFolder = new RfeTabFolder(this);
    
    tabFolder.addTab("Permsets", "icons2/property.png", 
        permAssigner = new PermsetAssignerWidget(tabFolder, conn, ProsetType.permset));
    
    tabFolder.addTab("Permset Groups", "icons2/property.png", 
        permGroupsAssigner = new PermsetAssignerWidget(tabFolder, conn, ProsetType.permset_group));
    
    tabFolder.addTab("Permset Licenses", "icons2/property.png", 
        permLicenseAssigner = new PermsetAssignerWidget(tabFolder, conn, ProsetType.permset_license));
    
    tabFolder.addTab("Public Groups", "group.png",
        groupsAssigner = new GroupAssignerWidget(CompareUsersEntityType.PublicGroups, tabFolder, conn));
    
    tabFolder.addTab("Queues", "group.png",
        queuesAssigner = new GroupAssignerWidget(CompareUsersEntityType.Queues, tabFolder, conn));
    
    // Selected by title, which must match the text given to addTab.
    tabFolder.setSelection("Permsets");
    
    updateStatus();
  }

  private void createToolbar() {
    tb = new RfeToolBar(this);
    
    tb.button(null, "Select Users", "Select users to manage assignments", () -> selectUsers());
    tb.separator();
    
    tb.addStatus();
  }
  
  private void selectUsers() {
    // The true argument and the current list are passed to the picker so that it opens with the
    // previous selection.
    GlobalUserPickerDialog dialog = new GlobalUserPickerDialog(Utils.getMainShell(), conn, true, selectedUsers);
    // If the dialog is cancelled, the selection, status and tabs all stay as they were.
    if (!Utils.isOk(dialog.open())) return;
    
    // Replaces the list rather than merging it, so users left out in the picker are dropped from
    // every tab.
    selectedUsers = dialog.getSelection();
    updateStatus();
    
    permAssigner.setUsers(selectedUsers);
    permGroupsAssigner.setUsers(selectedUsers);
    permLicenseAssigner.setUsers(selectedUsers);
    groupsAssigner.setUsers(selectedUsers);
    queuesAssigner.setUsers(selectedUsers);
  }
  
  private void updateStatus() {
    // With no users the status shows the hint; with three users it shows "Selected 3 Users".
    if (selectedUsers.isEmpty())
      tb.setStatus("No users selected. Please click on 'Select Users' to select one or more users");
    else
      tb.setStatus(new StringBuilder("Selected ").append(selectedUsers.size()).append(" Users").toString());
  }
}
