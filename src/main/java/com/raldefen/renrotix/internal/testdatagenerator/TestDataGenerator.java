/*
 * Assembles records from registered suppliers: each field maps to a FakeValueSupplier, while group
 * suppliers are kept as preparers. For each record every preparer is prepared first, and then
 * every field supplier is read into a new map, so fields served by a group come from the same
 * freshly prepared data. Records can be collected into a list, pushed one at a time to a consumer,
 * or pushed in batches while a progress monitor is checked.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TestDataGenerator {
	
	
	private List<FakeGroupSupplier> preparers = new ArrayList<>();
	/**
	 * A HashMap, so suppliers are read, and record keys stored, in no particular field order.
	 */
	private Map<String, FakeValueSupplier> generators = new HashMap<>();
	private List<FieldFormula> formulas = new ArrayList<>();

	public TestDataGenerator() {
	}
	
	public TestDataGenerator withPreparers(FakeGroupSupplier... preparers) {
		this.preparers.addAll(Dtils.listOf(preparers));
		return this;
	}
	
	public Map<String, Object> generate() {
		for (FakeGroupSupplier fakePreparer : preparers) {
			fakePreparer.prepare();
		}
		
		Map<String, Object> values = new HashMap<>();
		generators.forEach((field, getter) -> {
			values.put(field, getter.get());
		});
		
		executeFormulas(values);
		
		return values;
	}
	
	private void executeFormulas(Map<String, Object> values) {
		// TODO
		
	}

	public List<Map<String, Object>> generate(int count) {
		List<Map<String, Object>> records = new ArrayList<>();
		generate(count, (record) -> records.add(record));
		return records;
	}
	
	/**
	 * Every field supplier is reset first, so row numbers and sequences restart for this run;
	 * progress is printed every 10,000 records.
	 */
	public void generate(int count, Consumer<Map<String, Object>> consumer) {
		
		for (FakeValueSupplier valueSupplier : generators.values()) {
			valueSupplier.reset();
		}
		
		AtomicInteger counter = new AtomicInteger();
		IntStream.range(0, count).forEach(val -> {
			if(counter.incrementAndGet() % 10_000 == 0) {
				System.out.println("Generated " + counter + " records");
			}
			consumer.accept(generate());
		});
	}
	
	/**
	 * NOTE: This generator may generate lesser records than `count`, if monitor is cancelled
	 * @param monitor Monitor
	 * @param count Count
	 * @param batchSize Batch Size
	 * @param consumer Consumer callback
	 */
	public void generateBatch(IProgressMonitor monitor, int count, int batchSize, Consumer<List<Map<String, Object>>> consumer) {
		// Unlike the consumer overload, this does not reset suppliers first. The inner loop fills
		// a batch until it holds batchSize records, count is reached, or the monitor is cancelled,
		// and a partial batch is still passed on; with count 2500 and batchSize 1000 the consumer
		// gets 1000, 1000, then 500.
		AtomicInteger counter = new AtomicInteger();
		
		while(true && !monitor.isCanceled()) {
			List<Map<String, Object>> batch = new ArrayList<>();
			
			while( !monitor.isCanceled()) {
				batch.add(generate());
				counter.incrementAndGet();
				if(counter.get() % 10_000 == 0) {
					System.out.println("Generated " + counter + " records");
				}

				if( batch.size() >= batchSize || counter.get() >= count ) {
					break;
				}
			}
			
			consumer.accept(batch);
			if(counter.get() >= count) {
				break;
			}
		}
	}

	public TestDataGenerator set(String field, Object value, String transformFormula) {
		// Values that are neither supplier kind are wrapped in FixedValueFaker, so every field
		// gets a supplier; setting the same field again replaces its supplier.
		if(value instanceof FakeGroupSupplier) {
			preparers.add((FakeGroupSupplier) value);
		} else if(value instanceof FakeValueSupplier) {
			generators.put(field, (FakeValueSupplier) value);
		} else {
			generators.put(field, new FixedValueFaker(value));
		}
		
		if(StringUtils.isNotBlank(transformFormula)) {
			formulas.add(new FieldFormula(field, transformFormula));
		}
		
		return this;
		
	}

}
