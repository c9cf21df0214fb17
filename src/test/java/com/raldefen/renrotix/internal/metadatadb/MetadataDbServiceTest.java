/*
 * Builds the metadata DB for one connection from a hand-written describe in that connection's
 * cache directory. It then queries the DB directly through MetadataDbEngine to check the per-table
 * row counts, a join across object, field, picklist value and connection, and how a failing query
 * is reported. The workspace is a class-wide temporary directory, and the engine singleton is shut
 * down after the class.
 */
package com.raldefen.renrotix.internal.metadatadb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.metadatadb.model.Record;
import com.raldefen.renrotix.internal.metadatadb.model.RecordSet;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The metadata DB behind the SQL editors: built on H2 by the Flyway migration from the workspace's
 * cached describes, then queried as SqlResultsView does for CsvDbEditor/SqlEditor.
 */
class MetadataDbServiceTest {

	@TempDir
	static Path workspace;

	@BeforeAll
	static void useTempWorkspace() {
		System.setProperty("renrotix.workspace", workspace.toString());
	}

	@AfterAll
	static void shutdown() {
		// Closes the singleton engine's database at the end of the class.
		MetadataDbEngine.instance.shutdown();
	}

	@Test
	void queriesTheCachedDescribesOfAConnection() throws Exception {
		// The connection name "dbtest" is the value the queries below match in the conn column.
		// The username is matched through the conn table.
		Connection conn = ConnectionService.INSTANCE.addConnection(new ConnectionConfig().setName("dbtest").setUsername("me@example.com"));
		// A fresh workspace has no cache directory for the connection, so it is created before the
		// describe file is written.
		Path cache = Path.of(WorkspaceManager.INSTANCE.getSobjectsDetailsCacheDir(conn));
		Files.createDirectories(cache);
		// One object with two fields, and one picklist value on Type. This gives the counts
		// OBJECT=1, FIELD=2 and PICKLISTVALUE=1 checked below.
		Files.writeString(cache.resolve("account.json"), "{\"name\": \"Account\", \"label\": \"Account\", \"keyPrefix\": \"001\","
				+ " \"labelPlural\": \"Accounts\", \"queryable\": true, \"fields\": ["
				+ "{\"name\": \"Name\", \"type\": \"string\", \"length\": 255},"
				+ "{\"name\": \"Type\", \"type\": \"picklist\", \"picklistValues\": [{\"value\": \"Customer\", \"label\": \"Customer\", \"active\": true}]}]}");

		// "Recreate Metadata DB" clears the cache; the results view then runs initDb(false) and the query
		MetadataDbService.instance.clearCache();
		NullProgressMonitor monitor = new NullProgressMonitor();
		// The same monitor is reused for the init and for every query.
		MetadataDbService.instance.initDb(false, monitor);

		// Each branch counts one table for this connection. The unquoted aliases come back
		// upper-cased, so the records are read with "OBJECT" and "COUNT".
		RecordSet counts = MetadataDbEngine.instance.query("select 'OBJECT' Object, count(*) Count from OBJECT where conn = 'dbtest'"
				+ " union all select 'FIELD' Object, count(*) Count from FIELD where conn = 'dbtest'"
				+ " union all select 'PICKLISTVALUE' Object, count(*) Count from PICKLISTVALUE where conn = 'dbtest'"
				+ " union all select 'METADATA' Object, count(*) Count from METADATA where conn = 'dbtest'", monitor);
		assertEquals(List.of("OBJECT=1", "FIELD=2", "PICKLISTVALUE=1", "METADATA=0"),
				counts.getRecords().stream().map(r -> r.getString("OBJECT") + "=" + r.getString("COUNT")).collect(Collectors.toList()));

		// Only the Type field has a picklist value, so the join gives one row. Since o.conn is
		// 'dbtest' and the join uses c.rid = o.conn, the conn row's rid is the connection name.
		RecordSet set = MetadataDbEngine.instance.query("select o.keyPrefix, o.labelPlural, o.queryable, f.fieldtype, p.value"
				+ " from object o join field f on f.conn = o.conn and f.object = o.name"
				+ " join picklistvalue p on p.conn = f.conn and p.object = f.object and p.field = f.name"
				+ " join conn c on c.rid = o.conn where c.username = 'me@example.com'", monitor);
		Record rec = set.getRecords().get(0);
		assertEquals(1, set.getRecords().size());
		// The describe's boolean queryable reads back as the string "TRUE".
		assertEquals("001|Accounts|TRUE|picklist|Customer", String.join("|", rec.getString("KEYPREFIX"), rec.getString("LABELPLURAL"),
				rec.getString("QUERYABLE"), rec.getString("FIELDTYPE"), rec.getString("VALUE")));

		// A failing SQL statement is wrapped in a BusinessException whose message starts with a
		// fixed prefix.
		BusinessException e = assertThrows(BusinessException.class, () -> MetadataDbEngine.instance.query("select * from nosuchtable", monitor));
		assertTrue(e.getMessage().startsWith("Error running the query: "), e.getMessage());
	}
}
