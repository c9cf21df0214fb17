/*
 * Wires the dataloader's services together by hand. Each public accessor returns one shared object
 * per key, building it on first request through a supplier whose constructor arguments come from
 * other accessors. A first call such as DataloadExecutor() therefore builds its whole dependency
 * tree depth-first, and later calls anywhere reuse those cached objects. All caching goes through
 * the private ni lookup over a static map, so the objects are shared across the class rather than
 * held per instance.
 */
package com.raldefen.dataloader;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.notification.NotificationsHandler;
import com.raldefen.dataloader.common.notification.NotificationsHandlerImpl;
import com.raldefen.dataloader.dao.DataTransformer;
import com.raldefen.dataloader.dao.csv.TextFileMappingBuilder;
import com.raldefen.dataloader.dao.excel.ExcelMappingBuilder;
import com.raldefen.dataloader.dao.gsheet.GsheetMappingBuilder;
import com.raldefen.dataloader.dao.sfdc.SfdcMappingBuilder;
import com.raldefen.dataloader.dao.sfdc.lookup.LookupDatasetBuilder;
import com.raldefen.dataloader.executor.DataReaderBuilder;
import com.raldefen.dataloader.executor.DataSourceBuilder;
import com.raldefen.dataloader.executor.DataTransformerImpl;
import com.raldefen.dataloader.executor.DataWriterBuilder;
import com.raldefen.dataloader.executor.DataloadBuilder;
import com.raldefen.dataloader.executor.DataloadExceptionHandler;
import com.raldefen.dataloader.executor.DataloadExceptionHandlerImpl;
import com.raldefen.dataloader.executor.DataloadExecutor;
import com.raldefen.dataloader.executor.DataloadMappingInitializer;
import com.raldefen.dataloader.executor.DataloadRunBuilder;
import com.raldefen.dataloader.executor.DataloadStepExecutor;
import com.raldefen.dataloader.executor.FileRunStatusUpdater;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.dataloader.executor.StatusWriterBuilder;
import com.raldefen.dataloader.executor.StepSourceInitializer;
import com.raldefen.dataloader.executor.VarsBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class DataloaderBuilder {
    
    /**
     * Shared handle used by callers; because the cache it reads is static, any other
     * DataloaderBuilder would hand out the same objects.
     */
    public static final DataloaderBuilder instance = new DataloaderBuilder();
    
    /**
     * Keys are simple class names without package, and each key holds one object for the life of
     * the class once it has been created.
     */
    private static Map<String, Object> instances = new HashMap<>();
    
    public DataloadBuilder DataloadBuilder() {
        // StepSourceInitializer and VarsBuilder come from the cache, so the objects passed here
        // are the same ones DataloadStepExecutor and DataloadExecutor receive.
        return ni(DataloadBuilder.class.getSimpleName(), () -> new DataloadBuilder(StepSourceInitializer(), VarsBuilder()));
    }
    
    public DataloadExecutor DataloadExecutor() {
        // On a first call, building DataloadBuilder creates and caches StepSourceInitializer,
        // DataSourceBuilder and VarsBuilder; the later VarsBuilder() argument here then returns
        // that cached object instead of a new one.
        return ni(DataloadExecutor.class.getSimpleName(), 
            () -> new DataloadExecutor(DataloadBuilder(), DataloadRunBuilder(), DataloadStepExecutor(), DataloadExceptionHandler(), VarsBuilder(), NotificationsHandler()));
    }

    public DataloadStepExecutor DataloadStepExecutor() {
        // The DataReaderBuilder and FormulaService passed here are the same objects given to
        // TextFileMappingBuilder and DataTransformerImpl, since each is built once.
        return ni(DataloadStepExecutor.class.getSimpleName(), 
            () -> new DataloadStepExecutor(DataloadMappingInitializer(), StepSourceInitializer(), DataReaderBuilder(), DataWriterBuilder(), DataTransformer(), StatusWriterBuilder(), LookupDatasetBuilder(), FormulaService()));
    }
    
    public DataloadExceptionHandler DataloadExceptionHandler() {
    	// The key is the implementation class name, not the interface's, so this interface-typed
    	// result is cached under DataloadExceptionHandlerImpl.
    	return ni(DataloadExceptionHandlerImpl.class.getSimpleName(), () -> new DataloadExceptionHandlerImpl());
    }

    public NotificationsHandler NotificationsHandler() {
    	return ni(NotificationsHandlerImpl.class.getSimpleName(), () -> new NotificationsHandlerImpl());
    }
    
    public DataSourceBuilder DataSourceBuilder() {
    	return ni(DataSourceBuilder.class.getSimpleName(), () -> new DataSourceBuilder());
    }
    
    public SfdcMappingBuilder SfdcMappingBuilder() {
    	return ni(SfdcMappingBuilder.class.getSimpleName(), () -> new SfdcMappingBuilder());
    }
    
    public DataReaderBuilder DataReaderBuilder() {
    	return ni(DataReaderBuilder.class.getSimpleName(), () -> new DataReaderBuilder());
    }
    
    public DataWriterBuilder DataWriterBuilder() {
    	return ni(DataWriterBuilder.class.getSimpleName(), () -> new DataWriterBuilder());
    }
    
    public DataTransformer DataTransformer() {
    	// Cached under DataTransformerImpl and built with the shared FormulaService, so formula
    	// handling in the transformer and the step executor goes through one object.
    	return ni(DataTransformerImpl.class.getSimpleName(), () -> new DataTransformerImpl(FormulaService()));
    }
    
    public StatusWriterBuilder StatusWriterBuilder() {
    	return ni(StatusWriterBuilder.class.getSimpleName(), () -> new StatusWriterBuilder());
    }      
    
    public LookupDatasetBuilder LookupDatasetBuilder() {
    	return ni(LookupDatasetBuilder.class.getSimpleName(), () -> new LookupDatasetBuilder());
    }
    
    public FormulaService FormulaService() {
    	return ni(FormulaServiceImpl.class.getSimpleName(), () -> new FormulaServiceImpl());
    }
    
    public DataloadMappingInitializer DataloadMappingInitializer() {
        return ni(DataloadMappingInitializer.class.getSimpleName(), 
            () -> new DataloadMappingInitializer(SfdcMappingBuilder(), TextFileMappingBuilder(), GsheetMappingBuilder(), ExcelMappingBuilder()));
    }
    
    public StepSourceInitializer StepSourceInitializer() {
        return ni(StepSourceInitializer.class.getSimpleName(), 
            () -> new StepSourceInitializer(DataSourceBuilder()));
    }
    
    public TextFileMappingBuilder TextFileMappingBuilder() {
        return ni(TextFileMappingBuilder.class.getSimpleName(), 
            () -> new TextFileMappingBuilder(DataReaderBuilder()));
    }
    
    public DataloadRunBuilder DataloadRunBuilder() {
        return ni(DataloadRunBuilder.class.getSimpleName(), 
            () -> new DataloadRunBuilder());
    }
    
    public GsheetMappingBuilder GsheetMappingBuilder() {
        return ni(GsheetMappingBuilder.class.getSimpleName(), 
            () -> new GsheetMappingBuilder());
    }
    
    public ExcelMappingBuilder ExcelMappingBuilder() {
        return ni(ExcelMappingBuilder.class.getSimpleName(), 
            () -> new ExcelMappingBuilder());
    }
    
    
    public VarsBuilder VarsBuilder() {
        return ni(VarsBuilder.class.getSimpleName(), 
            () -> new VarsBuilder());
    }
    
    
    public RunMonitor RunMonitor() {
        // Returned as RunMonitor but cached under FileRunStatusUpdater, the class actually
        // constructed.
        return ni(FileRunStatusUpdater.class.getSimpleName(), 
            () -> new FileRunStatusUpdater());
    }

    /**
     * Variant without a supplier; creation is left to Dtils.newInstance with the key string.
     */
    private <T> T ni(String cls) {
    	return ni(cls, null);
	}

    /**
     * Returns the cached instance for the given key, creating it on first use
     * from the supplier or, when none is given, by class name.
     */
    @SuppressWarnings("unchecked")
	private <T> T ni(String cls, Supplier<Object> supplier) {
    	// The supplier runs before put, so any accessors it calls register their own objects
    	// first; a nested build finishes and stores its dependencies before the outer object is
    	// stored.
    	if(!instances.containsKey(cls)) {
    		// With no supplier the key itself is handed to Dtils.newInstance, and its result is
    		// stored as is.
    		instances.put(cls, supplier == null ?  Dtils.newInstance(cls) : supplier.get());
    	}
    	// The cast is unchecked: T comes from the caller's declared return type, so a key holding
    	// an object of another type fails only at the caller, with a ClassCastException.
    	return (T) instances.get(cls);
	}
}
