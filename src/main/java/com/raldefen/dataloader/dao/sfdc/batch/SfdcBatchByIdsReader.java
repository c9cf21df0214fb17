/*
 * Exports Salesforce records by running the step's SOQL once per chunk of rows from an input CSV,
 * with each chunk's values substituted into the query's placeholders. executeQuery loads the CSV
 * and returns its row count. Each read call then builds the next query with buildSoql, which
 * advances nextValuesIndex. It runs that query with query or queryAll, follows queryMore until
 * done, and returns every match as one batch. Chunks that match nothing are skipped, and the rows
 * behind the current query are handed to the step through setInputRecords.
 */
package com.raldefen.dataloader.dao.sfdc.batch;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.csv.CsvContent;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.dao.sfdc.model.SfdcSoqlResult;
import com.raldefen.dataloader.executor.AttachmentsHandler;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.dataloader.utils.DataloaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcBatchByIdsReader extends SfdcBatchReader {
	
	private static final Logger logger = LoggerFactory.getLogger(SfdcBatchReader.class.getName());
	
	private FormulaService formulaService = new FormulaServiceImpl();
	
	/**
	 * Index of the next unread CSV row; only buildSoql advances it, so each row is used in at most
	 * one query.
	 */
	private int nextValuesIndex = 0;
	private CsvContent values;
	private DataloadType dataloadType;
	
	/**
	 * Stays -1 until the first query completes, then counts the records returned so far;
	 * getTotalRecords reports this, not the input row count.
	 */
	private int totalRecordsRead = -1;
	private File placeholderInputFile;
	private List<Record> inputRecords;
	
	private DataloadStep step;

	
	public SfdcBatchByIdsReader(DataloadStep step, SfdcStepSource stepSource, DataloadType dataloadType, AttachmentsHandler attachmentsHandler) {
		super(stepSource, dataloadType, attachmentsHandler);
		this.step = step;
		this.dataloadType = dataloadType;
	}

	
	
	@Override
	public int getTotalRecords() {
		return totalRecordsRead;
	}

	@Override
	protected int executeQuery() {
		String query = stepSource.getSoql();
		if(Dtils.isBlank(query))
			throw new BusinessException("Dataload step of type " + dataloadType + " doesnot have Soql query to export by ids");
		
		placeholderInputFile = new File(getInputValuesFile());
		if(!placeholderInputFile.exists())
			throw new BusinessException("Input values file [" + placeholderInputFile + "] does not exist or not readable");
		
		// values stays null until this runs, so read needs executeQuery to have been called first.
		values = CsvUtils.readFile(placeholderInputFile);
		logger.info("Read input file [" + placeholderInputFile + "] and found " + values.getRecords().size() + " input records");
        return values.getRecords().size();
	}

	private String getInputValuesFile() {
		return Dtils.firstNotBlank(stepSource.getString("values_input_file"), stepSource.getString("values_file"));
	}
	
	@Override
	public Batch read(int batchSize, RunMonitor monitor) {
		
		// Clamped to 1..2000, so 5000 becomes 2000. The value only serves as the default for
		// values_per_query. The returned batch holds every match of one query, so its size is not
		// bounded by batchSize.
		batchSize = Dtils.ensureInRange(1, 2000, batchSize);
		
		int maxValuesPerQuery = stepSource.getInt("values_per_query", batchSize, 1, 2000);

        Batch batch;
        // A null monitor means cancellation is never checked; a canceled run returns null.
        while(monitor == null || !monitor.isCanceled()) {

        	String soql = buildSoql(maxValuesPerQuery, stepSource.getBoolean("values_quoted", true));
			// Set before the null checks, so the step sees the rows behind this query, or an empty
			// list once the input is used up.
			step.setInputRecords(inputRecords);
            // A null query after rows were consumed means those rows gave only blank values; they
            // are skipped and the next rows are tried.
            if(soql == null && !inputRecords.isEmpty() && this.nextValuesIndex < values.getRecords().size())
                continue;
            if(soql == null)
                return null;

            SfdcSoqlResult soqlResult = null;
            try {
                if(stepSource.isInclude_deleted_records())
                    soqlResult = conn.queryAll(soql);
                else
                    soqlResult = conn.query(soql);
                
                // Later pages are merged into the first result, so one batch holds all matches of
                // this query.
                while(!soqlResult.isDone()) {
                    SfdcSoqlResult moreResults = conn.queryMore(soqlResult.getQueryLocator());
                    soqlResult.getRecords().addAll(moreResults.getRecords());
                    soqlResult.setQueryLocator(moreResults.getQueryLocator());
                    soqlResult.setDone(moreResults.isDone());
                }

                if(totalRecordsRead < 0)
                    totalRecordsRead = 0;
                // An empty result loops back to query the next chunk instead of returning an empty
                // batch.
                if(!soqlResult.getRecords().isEmpty()) {
                    totalRecordsRead += soqlResult.getRecords().size();
                    batch = new Batch();
                    batch.addAll(soqlResult.getRecords());

                    return batch;
                }
                
            } catch (BusinessException e) {
            	throw e;
            } catch (Exception e) {
                throw SysEx.handle(e);
            }
        }

        return null;
    }

	private String buildSoql(int maxValuesPerQuery, boolean quoteValues) {
		
		String soqlUpdated = soql;
		// Space left for values under a 20000-character cap on the query text; for example, a
		// 500-character soql leaves 19500.
		int charsLeft = 20000 - soqlUpdated.length();
		
		int valuesAdded = 0;
		List<String> vars = Dtils.extractVars(soqlUpdated);
		if(vars.isEmpty()) {
			throw new BusinessException("Placeholder input file [" + placeholderInputFile + "] is specified but soql doesn't refer to any variables from input file. "
					+ "Either update the soql to refer to one or more variables or "
					+ "remove the Placeholder input file from the dataload configuration. " 
					+ "Soql: [" + soql + "]");
		}
		
		// One comma-separated value list per placeholder, filled across the rows of this chunk.
		Map<String, StringBuilder> varValues = vars.stream().collect(Collectors.toMap(val -> val, val -> new StringBuilder()));
		
		// 1-based row range used only in the log message below.
		int fromIndex = this.nextValuesIndex + 1;
		int toIndex = this.nextValuesIndex;
		inputRecords = new ArrayList<>();
		while(this.nextValuesIndex < values.getRecords().size() && valuesAdded < maxValuesPerQuery) {
			Record record = values.getRecords().get(this.nextValuesIndex);
			toIndex++;
			
			//Compute the values of this record and check they still fit into the query
			Map<String, String> newValues = new HashMap<String, String>();
			int newValuesLength = 0;
			for(String var: vars) {
				// Each placeholder is evaluated as a formula against the row's values; a blank
				// result adds nothing to that placeholder's list.
				String value = TypeUtils.toString(formulaService.evaluate(var, record.getValuesMap(), new Field(""), ""));
				if(Dtils.isNotBlank(value)) {
					
					// With values_quoted (default true), each value is trimmed, escaped and
					// wrapped in single quotes, so " abc " becomes 'abc'. A leading comma is added
					// when the list already holds a value.
					String newValue = quoteValues ? "'" + DataloaderUtils.escapeSoqlValue(value.trim()) + "'" : value.trim();
					StringBuilder varSb = varValues.get(var);
					if(varSb.length() > 0) 
						newValue = "," + newValue;
					
					newValuesLength += newValue.length();
					newValues.put(var, newValue);
				}
			}
			
			int currentValuesLength = getCurrentVarsLength(vars, varValues);
			// A row whose values would reach the cap ends the chunk and stays unread for the next
			// call. If it is the first row, nothing is added, so the result is null and read
			// returns null.
			if(currentValuesLength + newValuesLength >= charsLeft)
				break;
			
			inputRecords.add(record);
			
			//Add all required variables
			for(String var: vars) {
				String newValue = newValues.get(var);
				if(Dtils.isNotBlank(newValue))
					varValues.get(var).append(newValue);
			}
			
			this.nextValuesIndex++;
			valuesAdded++;
		}
		
		//No values left to add
		if(getCurrentVarsLength(vars, varValues) == 0)
			return null;
		
		String msg = fromIndex == toIndex ? ("" + fromIndex) : (fromIndex + "-" + toIndex);
		logger.info("Using " + valuesAdded + " (" + msg + " of " + values.getRecords().size() + ") input values. Values are: " + varValues);
		for(String var: vars) {
			soqlUpdated = Dtils.replaceVar(soqlUpdated, var, varValues.get(var).toString());
		}
		
		return soqlUpdated;
	}

	/**
	 * Total characters collected so far across all placeholder lists; zero means no value has been
	 * added.
	 */
	private int getCurrentVarsLength(List<String> vars, Map<String, StringBuilder> varValues) {
		int currentValuesLength = 0;
		for(String var: vars) {
			StringBuilder varSb = varValues.get(var);
			currentValuesLength += varSb.toString().length();
		}
		return currentValuesLength;
	}
    
    @Override
    public int getPreferredBatchSize() {
    	return getBatchSize();
    }
}
