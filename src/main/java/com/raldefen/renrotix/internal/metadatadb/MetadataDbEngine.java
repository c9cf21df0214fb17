/*
 * Manages an embedded H2 database in the workspace's common directory through one shared instance.
 * init copies the migration script from the classpath into a temp directory, runs a Flyway
 * migration of the RENROTIX schema from there, then opens a read connection and an edit connection
 * to the same file. query and queryField read through the read connection and return every column
 * value as a string, while insert and delete write through the edit connection. shutdown commits
 * both connections, shuts the database down through the edit connection and lets init run again.
 */
package com.raldefen.renrotix.internal.metadatadb;

import com.axiomalaska.jdbc.NamedParameterPreparedStatement;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.metadatadb.model.Record;
import com.raldefen.renrotix.internal.metadatadb.model.RecordSet;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataDbEngine {
	
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.metadatadb.MetadtataDbService");
	private String h2DriverName = "org.h2.Driver";
	public static MetadataDbEngine instance = new MetadataDbEngine();

	private Connection connRead, connEdit;
	private boolean init;
	/**
	 * Serializes statements run through execute; query and the named-parameter inserts do not take
	 * it.
	 */
	private Object lock = new Object();

	private MetadataDbEngine() {}

	public void init(IProgressMonitor monitor) {
		// Closes any open connections first, so calling init again reopens the database from
		// scratch.
		shutdown();
		if(!init) {
			initDriver();
			initSchema(monitor);
			initConns();
			init = true;
		}
	}

	private void initSchema(IProgressMonitor monitor) {
		monitor.setTaskName("Migrating Schema...");
		// Flyway is given a filesystem location, so the classpath scripts are written to disk
		// first.
		String dir = generateScriptsDir().getAbsolutePath();
		try {
			Flyway flyway = new Flyway();
			flyway.setDataSource(getJdbcUrl(), "sa", null);
			flyway.setLocations("filesystem:" + Dtils.normalizeFilePath(dir));
			flyway.setSchemas("RENROTIX");
			flyway.migrate();
		} finally {
			// The temp directory is removed whether or not the migration succeeds.
			Dtils.deleteDirQuietly(dir);
		}
	}

	private File generateScriptsDir() {
		File dir = WorkspaceManager.INSTANCE.createTempDir("metadatadb-migration");
		saveScriptFile("V001__create_initial_schema.sql", dir);
		return dir;
	}

	private void saveScriptFile(String classpathFile, File dir) {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("db/migration/" + classpathFile);
		if(in == null) {
			// A missing script stops init before any connection is opened, so init stays false.
			throw new BusinessException("Error initializing the Metadata DB. Table creation scripts could not be loaded.");
		}
		try {
			String contents = Utils.callInErrorGuard(() -> IOUtils.toString(in, StandardCharsets.UTF_8), null);
			Dtils.writeFile(new File(dir, classpathFile), contents);
		} finally {
			closeQuietly(in);
		}
	}

	private void initConns() {
		// Both connections open the same database with SCHEMA=RENROTIX appended to the URL after
		// ";".
		connRead = initConn("SCHEMA=RENROTIX");
		connEdit = initConn("SCHEMA=RENROTIX");
	}
	
	private Connection initConn(String props) {
		String url = getJdbcUrl();
		String user = "sa";
		String password = null;
		try {
			return DriverManager.getConnection(url + Dtils.ensurePrefix(props, ";"), user, password);
		} catch (SQLException e) {
			throw new RuntimeException("Exception while initializing connection with props " + props, e);
		}
	}

	private String getJdbcUrl() {
		return "jdbc:h2:" + getDbHomeDir() + "/renrotix";
	}

	private String getDbHomeDir() {
		return WorkspaceManager.INSTANCE.getCommonDir() + "/db/h2";
	}

	private void initDriver() {
		try {
			Class.forName(h2DriverName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Error loading db driver " + h2DriverName);
		}
	}
	
	public int execute(String sql) {
		return execute(connRead, sql);
	}
	
	private int execute(Connection conn, String sql) {
		synchronized (lock) {
			logger.info("Executing dml " + sql);
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				return stmt.executeUpdate(sql);
			} catch (SQLException e) {
				throw new RuntimeException("Error executing sql [" + sql + "]. " + e.getMessage(), e);
			} finally {
				closeQuietly(stmt);
			}
		}
	}

	public void shutdown() {
		if(!init) {
			return;
		}
		
		if(connRead != null) {
			Dtils.runQuietly(() -> connRead.commit());
			closeQuietly(connRead);
		}
		
		if(connEdit != null) {
			// H2's shutdown statement closes the database. Errors from commit or shutdown are
			// swallowed, so the connection is still closed and init is still reset.
			Dtils.runQuietly(() -> {
				connEdit.commit();
				execute(connEdit, "shutdown");
			});
			closeQuietly(connEdit);
		}
		init = false;
	}

	public RecordSet query(String sql, IProgressMonitor monitor) {
		logger.info("Executing sql " + sql);
		
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connRead.createStatement();
			rs = stmt.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			RecordSet set = new RecordSet();
			// JDBC column indices start at 1, so field i of the set maps to result column i+1 in
			// the row loop below.
			for(int i = 1; i<=meta.getColumnCount(); i++) {
				Field field = new Field();
				field.setLabel(meta.getColumnLabel(i));
				field.setName(meta.getColumnName(i));
				field.setType(getFieldType(meta.getColumnTypeName(i)));
				set.add(field);
			}
			while(rs.next()) {
				Record rec = new Record();
				for(int i = 0; i<set.getFields().size(); i++) {
					// Every value is read as a string and stored under the column name, whatever
					// type the column reports.
					rec.set(set.getField(i).getName(), rs.getString(i+1));
				}
				set.add(rec);
			}
			return set;
		} catch (SQLException e) {
			throw new BusinessException("Error running the query: " + e.getMessage(), e);
		} finally {
			closeQuietly(rs);
			closeQuietly(stmt);
		}
	}

	/**
	 * Maps only varchar and boolean column types by name, ignoring case; every other type is
	 * treated as a string.
	 */
	private FieldType getFieldType(String type) {
		if("varchar".equalsIgnoreCase(type)) {
			return FieldType.string;
		}
		
		if("boolean".equalsIgnoreCase(type)) {
			return FieldType.boolean_;
		}
		
		return FieldType.string;
	}

	public static void closeQuietly(AutoCloseable obj) {
		if(obj != null) {
			Dtils.runQuietly(() -> obj.close());
		}
	}

	public void initInitialData() {
		Utils.runInJob("", monitor -> {
		});
	}

	public List<String> queryField(String obj, String field, IProgressMonitor monitor) {
		// Looks each value up by the field name as passed, so it must match the column name the
		// query reports.
		return query("select " + field + " from " + obj, monitor).getRecords()
				.stream().map(r -> r.getString(field)).collect(Collectors.toList());
	}

	public void insert(String tab, List<Record> recs) {
		for(Record rec : recs) {
			// Built per record from that record's own fields, e.g. fields rid and name give
			// "insert into T (rid, name) values (:rid, :name)", so records with different fields
			// produce different statements.
			List<String> fields = Dtils.listOf(rec.getFields());
			String sql = "insert into " + tab + " (" + Dtils.join(fields, ", ") + ") values (" + Dtils.join(Dtils.mapValues(fields, f -> ":" + f), ", ") + ")";
			NamedParameterPreparedStatement stmt = createNamedParamStmt(sql);
			try {
				for(String fld : fields) {
					setValue(stmt, fld, rec.get(fld));
				}
				executeUpdate(stmt);
			} finally {
				// Each record's statement is closed even when binding or executing fails.
				closeQuietly(stmt);
			}
		}
	}

	private int executeUpdate(NamedParameterPreparedStatement stmt) {
		try {
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException("Error executing stmt", e);
		}
	}

	private void setValue(NamedParameterPreparedStatement stmt, String fld, Object value) {
		try {
			stmt.setObject(fld, value);
		} catch (SQLException e) {
			throw new RuntimeException("Error setting value for field " + fld, e);
		}
	}

	private NamedParameterPreparedStatement createNamedParamStmt(String sql) {
		try {
			return NamedParameterPreparedStatement.createNamedParameterPreparedStatement(connEdit, sql);
		} catch (SQLException e) {
			throw new RuntimeException("Error creating a named param stmt for sql " + sql, e);
		}
	}

	public void delete(String tab, List<String> rids) {
		// Removes the rows whose rid is in the given list, using the edit connection and the
		// shared lock.
		execute(connEdit, "delete from " + tab + " where rid in " + Utils.getInClauseString(rids));
	}

	public boolean isDbExists() {
		// H2 keeps the database named renrotix in the file renrotix.mv.db.
		return new File(getDbHomeDir() + "/renrotix.mv.db").exists();
	}
}
