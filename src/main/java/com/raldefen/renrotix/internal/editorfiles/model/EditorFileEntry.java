/*
 * Holds one editor file's backing File, name, type and last-modified time, with setters that
 * return this so they can be chained; the three is* checks classify an entry only by the suffix of
 * its name.
 */
package com.raldefen.renrotix.internal.editorfiles.model;

import com.raldefen.common.core.utils.Dtils;

import java.io.File;
import java.time.ZonedDateTime;

public class EditorFileEntry {
    private File file;
    private String name;
    private String type;
    private ZonedDateTime lastModifiedAt;

    public String getName() {
		return name;
	}

	public EditorFileEntry setName(String name) {
		this.name = name;
		return this;
	}

	public String getType() {
		return type;
	}

	public EditorFileEntry setType(String type) {
		this.type = type;
		return this;
	}

	public ZonedDateTime getLastModifiedAt() {
		return lastModifiedAt;
	}

	public EditorFileEntry setLastModifiedAt(ZonedDateTime lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
		return this;
	}

	public File getFile() {
		return file;
	}

	public EditorFileEntry setFile(File file) {
		this.file = file;
		return this;
	}

    /**
     * Dtils.emptyIfNull guards the name before the suffix test. String.endsWith is case-sensitive,
     * so "a.APEX" is not Apex, and "q.sfsql" is not Sql because the character before "sql" is 'f',
     * not '.'.
     */
    public boolean isApex() {
        return Dtils.emptyIfNull(name).endsWith(".apex");
    }

    public boolean isSfsql() {
        return Dtils.emptyIfNull(name).endsWith(".sfsql");
    }

    public boolean isSql() {
        return Dtils.emptyIfNull(name).endsWith(".sql");
    }
}
