/*
 * Only enterprise licenses pass; any other license gets a LicenseLimitationException before a file
 * is created. The fixed sample script is written by Utils into a new script file store and opened
 * in the SQL editor. Afterwards, an EditorFiles_Updated event tells listeners about the new editor
 * file.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimitationException;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Opens a SQL editor prefilled with sample queries against the RENROTIX schema tables.
 */
public class NewMetadataDbSqlEditorHandler extends RfeHandler {

    /**
     * Declared to throw Exception, so the license exception and any failure from openEditor leave
     * this method to its caller.
     */
    @Override
    public void execute(RfeExecutionEvent event) throws Exception {

        if (!LicenseLimits.instance.isEnterprise()) {
            throw new LicenseLimitationException("Schema DB feature is available in Professional+ Editions");
        }

        // @formatter:off
        String content =

                "-- Shows the list of Renrotix tables\n" + 
                "select table_name from information_schema.tables where table_schema = 'RENROTIX' order by table_name;\n" +
                "\n" +
                "-- Shows the list of all columns for a table\n" +
                "select table_name, column_name from information_schema.columns where table_schema = 'RENROTIX' and table_name = 'OBJECT' order by table_name, column_name;\n" +
                "\n" +
                "-- Selects objects across all connections\n" +
                "select * from object;\n" +
                "\n" +
                "-- Selects objects for a connection\n" +
                "select * from object where conn = 'dev1';\n" +
                "\n" +
                "-- Selects fields across all connections\n" +
                "select * from field;\n" +
                "\n" +
                "-- Selects fields for a connection and an object\n" +
                "select * from field where conn = 'dev1' and object = 'Account';\n" +
                "\n" +
                "-- Selects picklists\n" +
                "select * from picklistvalue;\n" +
                "\n" +
                "-- Select child fields\n" +
                "select * from childfield;\n" +
                "\n" +
                "-- Select metadata components\n" +
                "select * from metadata;\n" +
                "";

        // @formatter:on

        FileStoreEditorInput input = new FileStoreEditorInput(Utils.createScriptFileStore(content));

        // The file store already holds the script, so the SQL editor opens with the sample queries
        // as its contents.
        Utils.getWorkbenchPage().openEditor(input, "com.raldefen.renrotix.ui.editor.sqleditor.SqlEditor");

        // Published only after the editor opens; if openEditor throws, the event is skipped.
        EventService.instance.publish(Events.EditorFiles_Updated);

    }

}
