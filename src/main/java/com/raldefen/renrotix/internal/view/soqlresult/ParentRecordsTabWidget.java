/*
 * Shows, in a closable tab, the parent records reached through one relationship field of a set of
 * records. The constructor builds a toolbar-enabled SoqlDatagrid inside the tab and has it report
 * its record count back to the tab title. setParentRecords collects the parent ids, builds a SOQL
 * query in a background job and hands it to the grid on the UI thread, where the grid runs it.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;

public class ParentRecordsTabWidget extends CTabItem {

    private ParentField parentField;
    private Connection conn;
    private SoqlDatagrid soqlDatagrid;

    public ParentRecordsTabWidget(RfeTabFolder parent, Connection conn, ParentField parentField) {
        super(parent, SWT.CLOSE);

        this.conn = conn;
        this.parentField = parentField;

        setText("Parent - " + parentField.getRelationshipName());
        setToolTipText("Parent - " + parentField.getRelationshipName() + " (" + parentField.getParentObjectName() + ")");
        setImage(UIResources.getImage("icons2/supertypes.png;icons2/supertypes_dark.png"));

        // The composite is created on the folder itself and only becomes this tab's content
        // through setControl below.
        RfeFillingComposite comp = new RfeFillingComposite(parent);
        soqlDatagrid = new SoqlDatagrid(comp, new SoqlDataGridOptions()
                .setShowToolbar(true)
                .setRecordsCountConsumer(this::handleRecordsCount)
                .setShowRunInMenu(false));

        setControl(comp);


    }

    /**
     * Called by the grid with its record count: a count of 0 or more is appended to the title, for
     * example "Parent - Owner (3)", while a negative count restores the plain title.
     */
    private void handleRecordsCount(Integer count) {
        if (count >= 0) {
            setText("Parent - " + parentField.getRelationshipName() + " (" + count + ")");
        } else {
            setText("Parent - " + parentField.getRelationshipName());
        }
    }

    public void setParentRecords(List<SfdcRecord> parentRecords) {
        // No query is run for an empty list; the grid is just cleared.
        if (parentRecords.isEmpty()) {
            soqlDatagrid.clearRecords();
            return;
        }

        // One value per child record, read from the field named by parentField.getFieldName().
        List<String> ids = Dtils.mapValues(parentRecords, r -> r.getString(parentField.getFieldName()));

        conn.runInJob("Viewing Parent Records", monitor -> {
            // The object's field list is fetched inside the job, off the UI thread, using the
            // job's monitor.
            SobjectDetails parentSobj = conn.getSobject(parentField.getObjectName(), monitor);
            // Fields flagged as unimportant are left out and the rest sorted by name, so the
            // query's column order does not depend on the order the field list arrives in.
            List<String> soqlFields = parentSobj.getFields().stream()
                    .filter(fld -> !fld.isUnimportantField())
                    .map(fld -> fld.getName())
                    .sorted()
                    .collect(Collectors.toList());
            String soql = "select " + Dtils.toCsv(soqlFields) + " from " + parentField.getObjectName() + " where id in " + Dtils.joinAsInClause(ids);
            // The grid is an SWT widget, so the new query is handed to it on the UI thread.
            Utils.syncExec(() -> soqlDatagrid.setNewSoql(conn, soql));
        });
    }

    public ParentField getParentField() {
        return parentField;
    }
}
