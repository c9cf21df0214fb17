/*
 * Fetches, caches and parses email log files for a connection. getEmailLogFiles scrapes the
 * server's log overview HTML page into EmailLogFile rows and stores the list on the connection, so
 * later requests the user did not ask for reuse it. getLogContent downloads one log by id as a
 * zip, keeps its first csv in a per-connection cache file and returns that file. parseLog turns
 * such a csv into EmailLogEntry rows, and openLog and clearLogCache open or delete the cached
 * file. All state is static, and callers share the single instance held in a static field.
 */
package com.raldefen.renrotix.internal.reports.emaillog;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.editor.csveditor.CsvReader;
import com.raldefen.renrotix.internal.reports.emaillog.model.EmailLogEntry;
import com.raldefen.renrotix.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class EmailLogService {
	
	public static EmailLogService instance = new EmailLogService();
	
	/**
	 * Maps the one-letter status code in the third csv column to the label shown; a code not in
	 * the map leaves the entry's status null.
	 */
	private static Map<String, String> emailLogStatusMap = Dtils.mapOf(
			"R", "Receive Success",
			"D", "Delivery Success",
			"T", "Transient Failure",
			"P", "Permanent Failure"
			);
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.metadata.emaillog.EmailLogService");
	
	public List<EmailLogFile> getEmailLogFiles(Connection conn, boolean userRequested, IProgressMonitor monitor) {
		
		// Unless the user asked for a refresh, a list already cached on the connection is returned
		// without contacting the server; an empty cached list counts as cached, since only null is
		// checked.
		if (!userRequested && conn.getEmailLogs() != null) {
			return conn.getEmailLogs();
		}
		
		String content = conn.getWebContent("/_ui/core/email/logs/EmailLogSearchOverview");
		
		Document doc = Jsoup.parse(content);
		        
        Elements elements = doc.getElementsByClass("listRelatedObject");
        // The log table is the second element with class listRelatedObject; a page with fewer than
        // two such elements throws here, outside the per-row handler, so the whole call fails.
        Element tableEle = elements.get(1);
        Elements trs = tableEle.select("table.list");
        
        List<EmailLogFile> emailLogs = new ArrayList<>();
        
        for (Element tr : trs) {
            Elements rows = tr.select("tr");
            for(Element row : rows) {
            	// Header rows and the empty-table placeholder row are recognised by their text and
            	// skipped.
            	if (row.html().contains("Request Description") || row.html().contains("No email logs")) {
            		continue;
            	}
            	
            	try {
	            	EmailLogFile file = new EmailLogFile();
	            	
	            	// The description is the row's th cell; a row without one makes first() return
	            	// null, and the resulting exception is logged and the row skipped by the catch
	            	// below.
	            	file.setDescription(row.select("th").first().text());
	            	Elements tds = row.select("td");
	            	
	            	// A data row must have exactly six td cells, in this order: download link,
	            	// file number, size, record count, requester and request time.
	            	if (tds.size() != 6) {
	            		logger.warn("Could not parse row to extract email log file " + row.html());
	            		continue;
	            	}
	            		            	
	            	// The id is the text between "FileDownload?file=" and the next double quote in
	            	// the first cell's HTML; getLogContent later downloads the file by this same
	            	// id.
	            	file.setId(StringUtils.substringBetween(tds.get(0).html(), "FileDownload?file=", "\""));
	            	file.setFileNum(TypeUtils.toInteger(tds.get(1).text()));
	            	
	            	// Size is either given in bytes or as a formatted file size
	            	if (tds.get(2).text().contains("bytes")) {
	            		// For "1234 bytes" the text before "bytes" is converted to a long; any
	            		// other form goes to Utils.parseFileSize.
	            		file.setFileLength(TypeUtils.toLong(StringUtils.substringBefore(tds.get(2).text(), "bytes")));
	            	} else {
	            		file.setFileLength(Utils.parseFileSize(tds.get(2).text()));
	            	}
	            	
	            	// Only digits are kept, so "1,250" becomes "1250" before conversion.
	            	file.setRecordsCount(TypeUtils.toInteger(StringUtils.getDigits(tds.get(3).text())));
	            	file.setRequestedBy(tds.get(4).text());
	            	// Request time is read with a 12-hour clock and an AM/PM marker.
	            	file.setRequestedAt(TypeUtils.toDateTime(tds.get(5).text(), Dtils.listOf("MM/dd/yyyy hh:mm a")));
	            	
	            	emailLogs.add(file);
            	}
            	catch (Exception e) {
            		// A failure in one row only drops that row; the rest of the table is still
            		// read.
            		logger.warn("Exception while parsing row to extract email log file " + row.html() +" " + e.toString());
            	}
            }
        }
        
        // Cache the email logs on the connection
        conn.setEmailLogs(emailLogs);
        
        return emailLogs;
	}
	
	/*
	 * Downloads and unpacks the log; only the first csv file of the download is kept.
	 */
	public File getLogContent(Connection conn, String id) {
		
		// The cache file is keyed by connection and id, so a log is downloaded once and reused
		// until clearLogCache deletes it.
		File file = getEmailLogCacheFile(conn, id);
		
		// Cache hit
		if (file.exists()) {
			return file;
		}
				
		// Cache miss
		byte[] bytes = conn.getWebContentBinary("/servlet/servlet.FileDownload?file=" + id);
		// Downloaded bytes go to a temp zip that is unpacked into a fresh temp dir; both are
		// deleted on the no-csv path and after the move below.
		File zipFile = Dtils.createTempFile("renrotix-emailzip", ".zip");
		Dtils.writeFile(zipFile.getAbsolutePath(), bytes);
		
		File tempDir = Dtils.createTempDir("renrotix-emaillogs");
		ZipUtil.unpack(zipFile, tempDir);
		
		List<File> csvFiles = Dtils.listFiles(tempDir, ".csv");
		
		// A zip with no csv entry cleans up and fails with a BusinessException naming the id.
		if (csvFiles.isEmpty()) {
			Dtils.deleteDirQuietly(tempDir);
			Dtils.deleteFileQuietly(zipFile);
			throw new BusinessException("Could not get the email log content for id " + id);
		}
		
		try {
			// Only the first csv in the listing is moved into the cache, and any others go with
			// the temp dir. An IOException is rethrown through SysEx.handle after the finally
			// block has cleaned up.
			FileUtils.moveFile(csvFiles.get(0), file);
		} catch (IOException e) {
			throw SysEx.handle(e);
		} finally {
			Dtils.deleteDirQuietly(tempDir);
			Dtils.deleteFileQuietly(zipFile);
		}
		        
		return file;
	}
	
	public File getEmailLogCacheFile(Connection conn, String id) {
		// The cache name is sfdc-<id>-emaillog.csv, inside the per-connection email log cache dir.
		return new File(WorkspaceManager.INSTANCE.getEmailLogsCacheDir(conn), "/sfdc-" + id + "-emaillog.csv");
	}

	public void openLog(File file) {
		// Opens the cached csv in the email log editor, found by its editor id, as a local file
		// store input.
		Utils.openEditor("com.raldefen.renrotix.ui.editor.emaillogeditor.EmailLogEditor", new FileStoreEditorInput(new LocalFile(file)));
	}
	
	public void clearLogCache(Connection conn, String id) {
		// Deletes only the cached csv, so the next getLogContent call downloads it again.
		Utils.deleteFile(getEmailLogCacheFile(conn, id));
	}

	public List<EmailLogEntry> parseLog(File file) {
		CsvReader reader = new CsvReader(file);
		
		List<EmailLogEntry> entries = new ArrayList<>();
		
		reader.parse(rec -> {
			// Skip header
			if (rec.getValue(0).equals("Date_Time")) {
				return;
			}
						
			EmailLogEntry entry = new EmailLogEntry();
			// Columns are read strictly in order through this running index, 15 in all; inserting
			// or removing a column in the csv shifts every later field.
			int index = 0;
			
			// Entry time uses a 24-hour clock with seconds, unlike the 12-hour format on the
			// overview page.
			entry.setTime(TypeUtils.toDateTime(rec.getValue(index++), Dtils.listOf("MM/dd/yyyy HH:mm:ss")));
			entry.setInternalId(rec.getValue(index++));
			entry.setStatus(emailLogStatusMap.get(rec.getValue(index++)));
			entry.setRecipient(rec.getValue(index++));
			entry.setSender(rec.getValue(index++));
			entry.setRemoteHost(rec.getValue(index++));
			entry.setEmailSize(TypeUtils.toInteger(rec.getValue(index++)));
			entry.setSenderUserId(rec.getValue(index++));
			entry.setEmailMessageId(rec.getValue(index++));
			entry.setRetryCount(TypeUtils.toInteger(rec.getValue(index++), 0));
			entry.setQueueTime(Dtils.firstNotNull(TypeUtils.toDouble(rec.getValue(index++), 0.0)));
			entry.setDeliveryStage(rec.getValue(index++));
			entry.setRelayHost(rec.getValue(index++));
			entry.setRelayPort(rec.getValue(index++));
			entry.setDeliveryStatus(rec.getValue(index++));
			
			entries.add(entry);
		});
		
		return entries;
	}

}
