/*
 * Returns entries from a fixed list, either picked at random or taken in order and wrapping back
 * to the start; an empty list yields null.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.generator.RandomGenerator;

import java.util.ArrayList;
import java.util.List;

public class StringFaker implements FakeValueSupplier {
	
	private List<? extends Object> values = new ArrayList<>();
	
	/**
	 * Starts at -1 so the first in-order get returns index 0; with three values the order is 0, 1,
	 * 2, 0, 1.
	 */
	private int lastUsedIndex = -1;
	private boolean randomize = true;
	private RandomGenerator randomGenerator = RandomGenerator.INSTANCE;

	public StringFaker() {
	}
	
	public StringFaker(List<? extends Object> values, boolean randomize) {
		this.values = values;
		this.randomize = randomize;
	}

	@Override
	public Object get() {
		if(values.isEmpty()) 
			return null;

		if(randomize) {
			return values.get(randomGenerator.randomInt(0, values.size()));
		} else {
			lastUsedIndex ++;
			if(lastUsedIndex >= values.size()) {
				lastUsedIndex = 0;
			}
			return values.get(lastUsedIndex);
		}
	}
	
}
