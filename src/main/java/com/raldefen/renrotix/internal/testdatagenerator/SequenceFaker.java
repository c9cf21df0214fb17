/*
 * Yields a numeric sequence that starts at startAt, steps by incrementBy, emits each value repeat
 * times and wraps back to startAt once a step goes past restartAt. The fields are set through the
 * chained setters or copyFromProps.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProps;

public class SequenceFaker implements FakeValueSupplier {
	
	private long startAt;
	private long incrementBy;
	private long repeat;
	private long restartAt;
	
	private long internalRepeated;
	
	private boolean generated;
	private long value;

	public SequenceFaker() {
	}

	@Override
	public Object get() {
		if(!generated) {
			generated = true;
			value = startAt;
			return value;
		} else if(generated) {
			// Example with startAt 1, incrementBy 2, repeat 2 and restartAt 5: calls return 1, 1,
			// 3, 3, 5, 5, then 7 exceeds 5 so 1. With repeat 0 or 1 each value is emitted once.
			if(repeat > 0 && (internalRepeated < (repeat - 1))) {
				internalRepeated ++;
				return value;
			} else {
				internalRepeated = 0;
			}
		}
		
		value = value + incrementBy;
		if( value > restartAt) {
			value = startAt;
		}
		
		return value;
		
	}
	
	@Override
	public void reset() {
		// Clearing generated makes the next get start over at startAt, whatever value was reached
		// before.
		internalRepeated = 0;
		generated = false;
	}

	public long getStartAt() {
		return startAt;
	}
	public SequenceFaker setStartAt(long start) {
		this.startAt = start;
		return this;
	}
	public long getIncrementBy() {
		return incrementBy;
	}
	public SequenceFaker setIncrementBy(long incrementBy) {
		this.incrementBy = incrementBy;
		return this;
	}
	public long getRepeat() {
		return repeat;
	}
	public SequenceFaker setRepeat(long repeat) {
		this.repeat = repeat;
		return this;
	}
	
	public long getRestartAt() {
		return restartAt;
	}

	public SequenceFaker setRestartAt(long resetAt) {
		this.restartAt = resetAt;
		return this;
	}
	
	/**
	 * Defaults passed to toLong are start 0, step 1, no repeat and restart at Long.MAX_VALUE.
	 */
	public SequenceFaker copyFromProps(TestDataProps props) {
		setStartAt( TypeUtils.toLong(props.getString("startAt"), 0l))
		.setIncrementBy( TypeUtils.toLong(props.getString("incrementBy"), 1l))
		.setRepeat( TypeUtils.toLong(props.getString("repeat"), 0l))
		.setRestartAt( TypeUtils.toLong(props.getString("restartAt"), Long.MAX_VALUE));
		return this;
	}
}
