/*
 * Runs as an Eclipse background job that generates count records from a test data profile and
 * writes them to a CSV file. run builds a TestDataProfileGenerator and receives records in
 * batches. It converts each record into a row ordered by the profile's field list and writes it,
 * advancing the progress monitor and a counter once per written row. After the writer closes, the
 * file is added to recent files and a status message reports the row count, marked as partial when
 * the monitor was cancelled.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.editor.csveditor.CsvRecord;
import com.raldefen.renrotix.internal.editor.csveditor.CsvWriter;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class TestDataGenerationJob extends Job {
	
	private TestDataProfile faker;
	private String file;
	private int count;

	public TestDataGenerationJob(TestDataProfile faker, String file, int count) {
		super(new StringBuilder()
				.append("Generating ")
				.append(count)
				.append(" test data records based on profile [")
				.append(faker.getName())
				.append("] at [")
				.append(file)
				.append("]")
				.toString()
				);
		
		this.faker = faker;
		this.file = file;
		this.count = count;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask("Generating " + count + " records", count);
			TestDataProfileGenerator generator = new TestDataProfileGenerator(faker);
			AtomicInteger counter = new AtomicInteger();
			CsvWriter writer = new CsvWriter(new File(file), faker.getFields());
			// The inner finally closes the writer even when generation or writing throws, before
			// the outer catch passes the exception to Utils.handleException.
			try {
				generator.generate(monitor, count, records -> {
					records.forEach(record -> {
						CsvRecord csvRec = new CsvRecord(getCsvValues(faker.getFields(), record));
						// The callback runs per written record, so the counter reflects rows
						// actually written rather than records generated.
						writer.write(Dtils.listOf(csvRec), rec -> {
							monitor.worked(1);
							counter.incrementAndGet();
						});
					});
				});
			} finally {
				writer.close();
			}
			
			RecentFilesService.INSTANCE.addToRecentFiles(file);
			if(monitor.isCanceled()) {
				Utils.setStatusInfo("Partial Test Data file [" + file + "] generated with ["+ counter.get() + "] records");
			} else {
				Utils.setStatusInfo("Test Data file [" + file + "] generated with ["+ counter.get() + "] records");
			}
		} catch (Exception e) {
			Utils.handleException(e);
		}
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Values follow the order of fields, so each column lines up with the header list given to
	 * CsvWriter.
	 */
	private List<String> getCsvValues(List<String> fields, Map<String, Object> record) {
		List<String> values = new ArrayList<>();
		fields.forEach(field -> {
			values.add(TypeUtils.toString(record.get(field)));
		});
		return values;
	}
}
