/*
 * Gives access to an embedded H2 database file under the workspace's common directory, through a
 * read connection and an edit connection that both select the RENROTIX schema. Queries and the
 * public execute use the read connection; inserts, deletes and the final SHUTDOWN command use the
 * edit connection. Query results become a RecordSet with one field per column and every value read
 * as a string. Callers run init before any query or edit, and shutdown commits, stops the database
 * and closes both connections.
 */
package com.raldefen.renrotix.internal.csvdb;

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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbedDb {

    private static final Logger logger = LoggerFactory.getLogger(EmbedDb.class.getName());
    private String h2DriverName = "org.h2.Driver";
	/**
	 * The single shared instance; the constructor is private.
	 */
	public static EmbedDb instance = new EmbedDb();
	/**
	 * Null until the first init; shutdown closes both connections but keeps these references.
	 */
	private Connection connRead;
	private Connection connEdit;
	/**
	 * True from a completed init until the next shutdown; shutdown does nothing while it is false.
	 */
	private boolean init;
	/**
	 * Taken only by execute; query and insert don't hold it.
	 */
	private Object lock = new Object();
	
	private EmbedDb() {
	}
	
	/**
	 * shutdown() always leaves init false, so every call reopens the driver and connections. No
	 * schema migration is run here, so the RENROTIX schema must already exist.
	 */
	public void init(IProgressMonitor monitor) {
        shutdown();

        if (!init) {
            initDriver();
            initConns();
            init = true;
        } 
    }

    private void initConns() {
        // Both connections select the RENROTIX schema. Connecting fails if that schema is missing.
        connRead = initConn("SCHEMA=RENROTIX");
        connEdit = initConn("SCHEMA=RENROTIX");
    }

    private Connection initConn(String props) {
        String url = getJdbcUrl();
        String user = "sa";
        String password = null;

        try {
            // Gives a URL such as "jdbc:h2:<commonDir>/db/h2/renrotix;SCHEMA=RENROTIX".
            return DriverManager.getConnection(url + Dtils.ensurePrefix(props, ";"), user, password);
        } catch (SQLException e) {
            throw new RuntimeException("Exception while initializing connection with props " + props, e);
        }
    }

    private String getJdbcUrl() {
        // H2 resolves this to a file database named renrotix under the common dir, the file that
        // isDbExists checks.
        return "jdbc:h2:" + getDbHomeDir() + "/renrotix";
    }

    private String getDbHomeDir() {
        return WorkspaceManager.INSTANCE.getCommonDir() + "/db/h2";
    }

    private void initDriver() {
        try {
            // Loading the class registers the H2 driver with DriverManager.
            Class.forName(h2DriverName);
        } catch(ClassNotFoundException e) {
            throw new RuntimeException("Error loading db driver " + h2DriverName);
        }
    }

    /**
     * Runs its statement on the read connection, not the edit one.
     */
    public int execute(String sql) {
        return execute(connRead, sql);
    }

    private int execute(Connection conn, String sql) {
        // The lock keeps statements sent through this method from different threads from running
        // at the same time on this instance.
        synchronized (lock) {
            logger.info("Executing dml " + sql);
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                // Returns the affected row count, 0 for a statement such as SHUTDOWN.
                return stmt.executeUpdate(sql);
            } catch (SQLException e) {
                throw new RuntimeException("Error executing sql [" + sql + "]. " + e.getMessage(), e);
            } finally {
                closeQuietly(stmt);
            }
        }
    }

    public void shutdown() {
        if(init == false) return;
        if(connRead != null) {
            // A failed commit is swallowed so the close still happens.
            Dtils.runQuietly(() -> connRead.commit());
            closeQuietly(connRead);
        }

        if(connEdit != null) {
            Dtils.runQuietly(() -> {
                connEdit.commit();
                // H2's SHUTDOWN closes the database itself and is sent only after the read
                // connection is closed.
                execute(connEdit, "shutdown");
            });
            closeQuietly(connEdit);
        }
        // Cleared even when a commit or close failed quietly, so init reopens everything.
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
            // Column indexes start at 1; fields are added in column order so field i is read from
            // column i+1 below.
            for(int i=1; i<=meta.getColumnCount(); i++) {
                Field field = new Field();
                field.setLabel(meta.getColumnLabel(i));
                field.setName(meta.getColumnName(i));
                // Only varchar and boolean are told apart; any other type, for example INTEGER,
                // becomes string.
                field.setType(getFieldType(meta.getColumnTypeName(i)));

                set.add(field);
            }

            while (rs.next()) {
                Record rec = new Record();
                for(int i=0; i<set.getFields().size(); i++) {
                    // Values are read as text whatever the column type, keyed by column name
                    // rather than label.
                    rec.set(set.getField(i).getName(), rs.getString(i+1));
                }
                set.add(rec);
            }

            return set;
        } catch (SQLException e) {
            throw new BusinessException("Error running the query: " + e.getMessage(), e);
        } finally {
            // Closed on both success and failure, result set first.
            closeQuietly(rs);
            closeQuietly(stmt);
        }
    }

    private FieldType getFieldType(String type) {
        if("varchar".equalsIgnoreCase(type)) {
            return FieldType.string;
        } else if("boolean".equalsIgnoreCase(type)) {
            return FieldType.boolean_;
        }
        return FieldType.string;
    }

    /**
     * Accepts null and swallows errors from close.
     */
    public static void closeQuietly(AutoCloseable obj) {
	    if(obj != null) {
	        Dtils.runQuietly(() -> obj.close());
	    }
    }

    public void initInitialData() {
	    Utils.runInJob("", (monitor) -> {
        });
    }

    /**
     * For obj "T" and field "NAME" this runs "select NAME from T" and returns the NAME values in
     * row order.
     */
    public List<String> queryField(String obj, String field, IProgressMonitor monitor) {
	    return query("select " + field + " from " + obj, monitor).getRecords().stream()
                .map(r -> r.getString(field))
                .collect(Collectors.toList());
    }

    /**
     * Builds one statement per record from that record's own fields, so fields [A, B] give "insert
     * into T (A, B) values (:A, :B)" and records in one list may differ.
     */
    public void insert(String tab, List<Record> recs) {
	    for(Record rec : recs) {
	        List<String> fields = Dtils.listOf(rec.getFields());
	        String sql = "insert into " + tab + " (" + Dtils.join(fields, ", ") + ") values ("
                    + Dtils.join(Dtils.mapValues(fields, f -> ":" + f), ", ") + ")";
            NamedParameterPreparedStatement stmt = createNamedParamStmt(sql);
            try {
                for(String fld : fields) {
                    setValue(stmt, fld, rec.get(fld));
                }
                executeUpdate(stmt);
            } finally {
                // Closed for each record even on failure; an exception stops the loop with earlier
                // records already executed.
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
            // The name matches the :placeholder made from the same field string.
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
	    // Goes through the edit connection under the lock; Utils.getInClauseString supplies the IN
	    // list text.
	    execute(connEdit, "delete from " + tab + " where rid in " + Utils.getInClauseString(rids));
    }

    public boolean isDbExists() {
	    // Checks for H2's "renrotix.mv.db" file, which matches the "renrotix" name in the JDBC
	    // URL, without opening a connection.
	    return new File(getDbHomeDir() + "/renrotix.mv.db").exists();
    }
}
