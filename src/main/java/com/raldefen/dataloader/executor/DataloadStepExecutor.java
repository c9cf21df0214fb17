/*
 * Runs one step of a dataload. It prepares the step's input and output sources and mapping, then
 * builds the reader, the status writer and the lookup datasets, plus a writer for DML or output
 * steps, and hands them all to a DataloadStepProcessor. The RunMonitor is polled after each setup
 * stage, so a cancellation stops the step before the next stage begins. After processing, the
 * recorded statuses can be copied back into the input source. On every path that gets past the
 * first cancellation check, sources are closed and the step's status URLs are pruned to files that
 * exist and hold data.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.utils.Closeables;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.DataReader;
import com.raldefen.dataloader.dao.DataTransformer;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.StatusWriter;
import com.raldefen.dataloader.dao.sfdc.lookup.LookupDatasetBuilder;
import com.raldefen.dataloader.model.DataloadState;

import java.io.File;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataloadStepExecutor {
    private static final Logger logger = LoggerFactory.getLogger(DataloadStepExecutor.class);

    protected final DataloadMappingInitializer dataloadMappingInitializer;

    protected final DataReaderBuilder readerBuilder;

    protected final DataWriterBuilder writerBuilder;

    protected final StatusWriterBuilder statusWriterBuilder;

    protected final DataTransformer transformer;

    protected final StepSourceInitializer stepSourceInitializer;

    protected final LookupDatasetBuilder lookupDatasetBuilder;
    protected final FormulaService formulaService;

    public DataloadStepExecutor(DataloadMappingInitializer dataloadMappingInitializer,
                                StepSourceInitializer stepSourceInitializer, DataReaderBuilder readerBuilder,
                                DataWriterBuilder writerBuilder, DataTransformer transformer, StatusWriterBuilder statusWriterBuilder,
                                LookupDatasetBuilder lookupDatasetBuilder, FormulaService formulaService) {
        this.dataloadMappingInitializer = dataloadMappingInitializer;
        this.readerBuilder = readerBuilder;
        this.writerBuilder = writerBuilder;
        this.transformer = transformer;
        this.statusWriterBuilder = statusWriterBuilder;
        this.stepSourceInitializer = stepSourceInitializer;
        this.lookupDatasetBuilder = lookupDatasetBuilder;
        this.formulaService = formulaService;
    }

    @SneakyThrows
    public void execute(DataloadState state, DataloadStep step) {
        // An early return here comes before the try, so nothing is initialized and the finally
        // cleanup does not run.
        RunMonitor monitor = state.getMinitor();
        if (monitor.isCanceled()) {
            return;
        }
        // The reader, status writer and writer are registered here as they are built, so the
        // finally block closes whichever of them exist, even after an early return or an
        // exception.
        Closeables closeables = new Closeables();
        closeables.setExceptClasses(Dtils.listOf(UnsupportedOperationException.class));
        try {
            monitor.setTask("Initializing Input and Output Sources");
            stepSourceInitializer.initialize(state, step);
            if (monitor.isCanceled()) {
                return;
            }

            monitor.setTask("Initializing Dataload Mapping");
            dataloadMappingInitializer.initialize(state, step);
            if (monitor.isCanceled()) {
                return;
            }

            monitor.setTask("Initializing Data Reader");
            DataReader reader = closeables.add(readerBuilder.build(state, step, formulaService));
            if (monitor.isCanceled()) {
                return;
            }

            monitor.setTask("Initializing Status Writer");
            StatusWriter statusWriter = closeables.add(statusWriterBuilder.build(state, step, reader));
            if (monitor.isCanceled()) {
                return;
            }

            monitor.setTask("Initializing Lookup Datasets");
            // The lookup dataset is stored on state, so the writer and the processor both read the
            // same instance from there.
            state.setLookupDataset(lookupDatasetBuilder.build(state, step));
            if (monitor.isCanceled()) {
                return;
            }

            monitor.setTask("Initializing Data Writer");
            // The writer stays null for steps that neither run DML nor produce output; the
            // processor then only reads, transforms and records status.
            DataWriter writer = null;
            if (step.getType().isDml() || step.getType().isOutputApplicable()) {
                writer = closeables.add(writerBuilder.build(state, step, reader, step.getMapping(), formulaService));
                writer.setLookupDataset(state.getLookupDataset());
                if (monitor.isCanceled()) {
                    return;
                }
            }
            try (DataloadStepProcessor processor = new DataloadStepProcessor(state.getMinitor(), state.getDataload(),
                    step, reader, writer, transformer, statusWriter, step.getMapping(), state.getLookupDataset())) {
                processor.process();
                // The status writer and reader are closed before the loopback so the status file
                // is complete when the input is written to; both stay registered in closeables.
                statusWriter.close();
                reader.close();
                // Loopback is on by default when the output has no write_idstatus_to_input_source
                // option.
                if (step.getType().isOutputApplicable()
                        && step.getOutput().getBoolean("write_idstatus_to_input_source", true)) {
                    logger.info("Writing result to input is enabled so writing it to step input " + step.getInput().getUrl());
                    try {
                        // A failure while writing status back is only logged, so it does not fail
                        // the step.
                        reader.writeStatus(state.getMinitor(), statusWriter.getStatusFile());
                    } catch (Exception e) {
                        // ignore the error when writing status back
                        logger.error("Exception while writing the Records Status back into input file", e);
                    }
                } else {
                    logger.info("Record Status Loopback is disabled so not writing  to " + step.getInput().getUrl());
                }

            } catch (Exception e) {
                // Any failure from processing, including the processor's close in
                // try-with-resources, goes through SysEx.handle and its result is thrown.
                // @SneakyThrows lets checked exceptions leave execute without a throws clause.
                throw SysEx.handle(e);
            }
        } finally {
            // This also runs on the early returns inside the try, so sources set up by earlier
            // stages are always released.
            stepSourceInitializer.close(state, step);
            closeables.close();
            // Only status URLs whose file exists and is longer than zero bytes are kept. For
            // example, a status file that was created but never written, at 0 bytes, is dropped
            // from the step.
            step.setStatus_urls(step.getStatus_urls().stream().filter(f -> {
                File file = new File(f);
                if (!file.exists() || file.length() <= 0) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList()));
        }
    }
}
