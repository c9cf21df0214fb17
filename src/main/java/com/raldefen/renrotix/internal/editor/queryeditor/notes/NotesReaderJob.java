/*
 * Runs in the background to fetch the Note records attached to one parent record and turn each
 * result row into a NoteRecord collected in a NotesReaderResponse. run fills the parent id into
 * the query template and executes it against the connection for the given object. On success,
 * buildNotes maps columns to note fields and sorts the notes by creation date. A failure, whether
 * reported by the executor or thrown, becomes the response's error message, and a callback set
 * beforehand is notified in every outcome.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.notes;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.common.JobCallback;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.query.QueryExecutor;
import com.raldefen.renrotix.internal.connection.model.query.QueryExecutorResponse;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.ObjectComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class NotesReaderJob extends Job {

	private static final String OWNER_NAME = "Owner.name";
	private static final String LAST_MODIFIED_DATE = "LastModifiedDate";
	private static final String LAST_MODIFIED_BY_NAME = "LastModifiedBy.name";
	private static final String CREATED_DATE = "CreatedDate";
	private static final String CREATED_BY_NAME = "CreatedBy.name";
	private static final String IS_DELETED = "IsDeleted";
	private static final String IS_PRIVATE = "IsPrivate";
	private static final String BODY = "Body";
	private static final String TITLE = "Title";
	private static final String NOTES_ID = "Id";
	/**
	 * The ${parentId} placeholder is replaced as plain text in run. The selected column names
	 * match the constants above, which buildNotes compares case-insensitively.
	 */
	public static final String NOTES_QUERY_TEMPLATES = "select Id, Title, Body, IsPrivate, IsDeleted, CreatedBy.name, CreatedDate, LastModifiedBy.name, LastModifiedDate, Owner.name"
			+ " from Note where ParentId = '${parentId}'";

	private final ObjectComponent object;
	private final String id;
	/**
	 * Read only in run's finally block, so it must be set before the job runs for the caller to be
	 * notified.
	 */
	private JobCallback callback = null;
	/**
	 * Replaced with a new instance at the start of each run, so it is null until the job has run
	 * once.
	 */
	private NotesReaderResponse response = null;

	public NotesReaderJob(ObjectComponent object, String id) {
		super("Retrieving Notes of " + object.getLabel() + " record " + id);
		this.object = object;
		this.id = id;
	}

	public void setCallback(JobCallback callback) {
		this.callback = callback;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		this.response = new NotesReaderResponse();
		try {
			// StringUtils.replace substitutes every occurrence, so an id of abc gives "... where
			// ParentId = 'abc'".
			String query = StringUtils.replace(NOTES_QUERY_TEMPLATES, "${parentId}", id);
			QueryExecutor executor = new QueryExecutor(ConnectionService.INSTANCE.getCurrentConnection(object), query, true);
			// The executor gets its own sub-monitor worth 1 tick of the parent monitor.
			executor.run(new SubProgressMonitor(monitor, 1, 4));
			QueryExecutorResponse queryResponse = executor.getQueryExecutorResponse();
			if (queryResponse.isSuccess()) {
				buildNotes(queryResponse);
			} else {
				response.setErrorMessage(queryResponse.getErrorMessage());
			}
		} catch (Throwable e) {
			response.setErrorMessage(e.getMessage());
			Utils.logException(e);
		} finally {
			// Because this is in finally, the callback fires after success, after a reported query
			// error and after an exception alike.
			if (callback != null) {
				callback.fireJobCompletedAsync(response);
			}
		}
		// OK is returned even when the query failed; callers learn of errors through the response.
		return Status.OK_STATUS;
	}

	public NotesReaderResponse getResponse() {
		return response;
	}

	private void buildNotes(QueryExecutorResponse queryResponse) {
		List<com.raldefen.renrotix.internal.connection.model.query.Record> records = queryResponse.getRecordGroup().getRecords();
		for (com.raldefen.renrotix.internal.connection.model.query.Record record : records) {
			NoteRecord note = new NoteRecord();
			// A column matching none of the constants is skipped, so that field stays unset on the
			// note.
			for (String column : record.getFieldNames()) {
				if (NOTES_ID.equalsIgnoreCase(column)) {
					note.setId((String) record.getValue(column));
				} else if (TITLE.equalsIgnoreCase(column)) {
					note.setTitle((String) record.getValue(column));
				} else if (BODY.equalsIgnoreCase(column)) {
					note.setBody((String) record.getValue(column));
				} else if (IS_PRIVATE.equalsIgnoreCase(column)) {
					// IsPrivate arrives as text. new Boolean(String) gives true only for "true" in
					// any letter case; anything else, including null, gives false.
					note.setPrivateNote(new Boolean((String) record.getValue(column)));
				} else if (CREATED_BY_NAME.equalsIgnoreCase(column)) {
					note.setCreatedBy((String) record.getValue(column));
				} else if (CREATED_DATE.equalsIgnoreCase(column)) {
					System.out.println(record.getValue(column));
					note.setCreatedDate(Utils.parseIsoDate((String) record.getValue(column)));
				} else if (LAST_MODIFIED_BY_NAME.equalsIgnoreCase(column)) {
					note.setLastModifiedBy((String) record.getValue(column));
				} else if (LAST_MODIFIED_DATE.equalsIgnoreCase(column)) {
					System.out.println(record.getValue(column));
					note.setLastModifiedDate(Utils.parseIsoDate((String) record.getValue(column)));
				}
			}
			response.addNote(note);
		}
		// Sorts by created date using TypeUtils.compare. This reorders the response only if
		// getNotes returns the list the notes were added to.
		Collections.sort(response.getNotes(), new Comparator<NoteRecord>() {
			@Override
			public int compare(NoteRecord o1, NoteRecord o2) {
				return TypeUtils.compare(o1.getCreatedDate(), o2.getCreatedDate());
			}
		});
	}

}
