/*
 * Gives each step whose type uses a mapping a field mapping from input to output, and clears the
 * mapping of steps whose type does not. A mapping with entries is updated, and any other mapping
 * is rebuilt from defaults. In both cases one builder is chosen for the step's input source and
 * one for its output, each by the source's URL kind. The input side runs first, its result goes to
 * the output side, and then entry types are made to agree. The static logMapping methods print the
 * mapping before and after, one arrow line per entry.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.dataloader.dao.DataMappingBuilder;
import com.raldefen.dataloader.dao.csv.TextFileMappingBuilder;
import com.raldefen.dataloader.dao.excel.ExcelMappingBuilder;
import com.raldefen.dataloader.dao.gsheet.GsheetMappingBuilder;
import com.raldefen.dataloader.dao.sfdc.SfdcMappingBuilder;
import com.raldefen.dataloader.model.DataloadState;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is used to initialize mapping required for processing dataload step.
 * If mapping is already exist then just updates.
 *
 */
public class DataloadMappingInitializer {

  private static final Logger logger = LoggerFactory.getLogger(DataloadMappingInitializer.class);

  private final SfdcMappingBuilder sfdcMappingBuilder;
  private final TextFileMappingBuilder fileMappingBuilder;
  private final GsheetMappingBuilder gsheetMappingBuilder;
  private final ExcelMappingBuilder excelMappingBuilder;

  public DataloadMappingInitializer(SfdcMappingBuilder sfdcMappingBuilder, TextFileMappingBuilder fileMappingBuilder,
                                    GsheetMappingBuilder gsheetMappingBuilder, ExcelMappingBuilder excelMappingBuilder) {
    this.sfdcMappingBuilder = sfdcMappingBuilder;
    this.fileMappingBuilder = fileMappingBuilder;
    this.gsheetMappingBuilder = gsheetMappingBuilder;
    this.excelMappingBuilder = excelMappingBuilder;
  }

  /**
   * Both step sources must resolve to a supported URL kind, or getMappingBuilder throws
   * BusinessException before the step's mapping is replaced.
   */
  public void initialize(DataloadState state, DataloadStep step) {
    if (! step.getType().isMappingApplicable()) {
      step.setMapping(null);
      return;
    }

    // use mapping if exists
    DataloadMapping mapping = step.getMapping();
    logger.info("Initializing dataload mapping for step " + step);

    logger.info("Initial Mapping:");
    logMapping(mapping);
    logger.info("");

    // if there are no entries in mapping then create default mapping
    final boolean mappingExists = mapping != null && mapping.getEntries() != null && !mapping.getEntries().isEmpty();

    // A null mapping, null entries and an empty entry list all count as no mapping, so an empty
    // mapping is rebuilt from defaults rather than updated.
    if (!mappingExists)
      mapping = createDefaultMapping(state, step);
    else {
      // update the existing mapping
      mapping = updateMapping(state, step);
    }
    logger.info("");
    logger.info("Final Mapping:");
    logMapping(mapping);
    logger.info("");

    // update step mapping
    step.setMapping(mapping);
  }

  protected void validate(DataloadState state, DataloadStep step) {
  }

  protected DataloadMapping createDefaultMapping(DataloadState state, DataloadStep step) {
    final StopWatch sw = new StopWatch();
    logger.info("Starting creating default mapping..");
    DataMappingBuilder inputFieldsBuilder = getMappingBuilder(step.getInput());
    DataMappingBuilder outputFieldsBuilder = getMappingBuilder(step.getOutput());

    // The order matters: the input builder creates the mapping, and the output builder receives it
    // and returns the mapping that is kept, so output fields are matched against the entries the
    // input side produced.
    DataloadMapping mapping = inputFieldsBuilder.createInputMapping(state, step);
    mapping = outputFieldsBuilder.createOutputMapping(state, step, mapping);
    updateMappingEntryTypes(state, step, mapping);

    logger.info("Completed creating default mapping in " + sw.getTime() + "ms");
    return mapping;
  }

  protected DataloadMapping updateMapping(DataloadState state, DataloadStep step) {
    final StopWatch sw = new StopWatch();
    logger.info("Starting updating mapping..");
    DataMappingBuilder inputFieldBuilder = getMappingBuilder(step.getInput());
    DataMappingBuilder outputFieldBuilder = getMappingBuilder(step.getOutput());

    // The existing mapping is read from the step, which still holds it because step.setMapping
    // runs only after this returns.
    DataloadMapping mapping = inputFieldBuilder.updateInputMapping(state, step, step.getMapping());
    mapping = outputFieldBuilder.updateOutputMapping(state, step, mapping);
    updateMappingEntryTypes(state, step, mapping);

    logger.info("Completed updating mapping in " + sw.getTime() + "ms");
    return mapping;
  }

  /**
   * Entries with a transform formula keep their declared types. For the others, string acts as a
   * type to be replaced by the other side's type. For example, an input of string and an output of
   * type T both end as T. An input of T and an output of string both end as T. Entries that are
   * string on both sides are left as they are.
   */
  protected void updateMappingEntryTypes(DataloadState state, DataloadStep step, DataloadMapping mapping) {
    mapping.getEntries().stream()
        .filter(e -> StringUtils.isBlank(e.getTransform_formula()))
        .forEach(e -> {
          if (e.getInput_type() == SfdcFieldType.string
              && e.getOutput_type() == SfdcFieldType.string)
            return; // if both fields are string no need to try conversion

          if (e.getInput_type() == SfdcFieldType.string)
            e.setInput_type(e.getOutput_type());
          if (e.getOutput_type() == SfdcFieldType.string)
            e.setOutput_type(e.getInput_type());
        });
  }

  /**
   * This is generic method for logging input and output mapping in the step.
   * For logging specific mapping use {@link #logMapping(DataloadMapping, Function, Function) logMapping}
   * @param mapping mapping to log
   */
  public static void logMapping(DataloadMapping mapping) {
    logMapping(mapping, null, null);
  }

  /**
   * This is generic method for logging input and output mapping in the step
   * with specific input and output field name formatter.
   * @param mapping mapping to log
   * @param inputFieldFormat formatter for input field names, may be null
   * @param outputFieldFormat formatter for output field names, may be null
   */
  public static void logMapping(DataloadMapping mapping, Function<String, String> inputFieldFormat,
                                Function<String, String> outputFieldFormat) {
    if (mapping == null || mapping.getEntries() == null || mapping.getEntries().isEmpty()) {
      logger.info("<no mapping>");
      return;
    }

    mapping.getEntries().forEach(e -> {
      // The input label and one space are right-padded with dashes to 50 characters, then "> " and
      // the output label follow. For example, a 10-character input label gets 39 dashes. Labels of
      // 49 characters or more get no dashes and are not cut.
      logger.info(StringUtils.rightPad(createEntryLogString(e.getInput_field(), e.getInput_type(), inputFieldFormat) + " ", 50, "-") +
          "> " +
          createEntryLogString(e.getOutput_field(), e.getOutput_type(), outputFieldFormat));
    });
  }

  /**
   * The checks run in order: a blank field prints "(none)", then a formatter replaces the whole
   * label and hides the type, then a null type prints the bare field name.
   */
  private static String createEntryLogString(String field, SfdcFieldType type, Function<String, String> fieldFormat) {
    if (StringUtils.isBlank(field))
      return "(none)";

    if (fieldFormat != null)
      return fieldFormat.apply(field);

    if (type == null)
      return field;

    return field + " (" + type.getCode() + ")";
  }

  protected DataMappingBuilder getMappingBuilder(StepSource source) {
    Url url = source.getUrlObj();
    // File URLs are checked first, and only a path ending in .xlsx, in any letter case, goes to
    // the Excel builder. Every other file path uses the text-file builder.
    if (url.isFile()) {
      if (StringUtils.endsWithIgnoreCase(url.getPath(), ".xlsx"))
        return excelMappingBuilder;

      return fileMappingBuilder;
    }
    if (url.isSfdc())
      return sfdcMappingBuilder;
    if (url.isGSheet())
      return gsheetMappingBuilder;

    // Any URL that is not a file, Sfdc or GSheet URL ends here, so new source kinds need a branch
    // above.
    throw new BusinessException("Creating mapping not supported for " + url.getType());
  }

}
