package com.raldefen.renrotix.internal.editor.queryeditor.notes;

import com.raldefen.renrotix.internal.common.JobResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of NotesReaderJob. Recording an error message marks the response as failed.
 */
public class NotesReaderResponse extends JobResponse {
	private List<NoteRecord> notes = new ArrayList<>();

	public List<NoteRecord> getNotes() {
		return notes;
	}

	public void addNote(NoteRecord note) {
		notes.add(note);
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		super.setErrorMessage(errorMessage);
		setSuccess(false);
	}
}
