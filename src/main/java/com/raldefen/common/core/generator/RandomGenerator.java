package com.raldefen.common.core.generator;

import java.security.SecureRandom;

/**
 * Random values for test data, formulas and keys. Backed by a SecureRandom so that
 * {@link #randomString(int)} is fit for secrets.
 */
public class RandomGenerator {

	public static final RandomGenerator INSTANCE = new RandomGenerator();

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final SecureRandom random = new SecureRandom();

	private RandomGenerator() {
	}

	/** A value from {@code from} (inclusive) to {@code end} (exclusive); {@code from} when the range is empty. */
	public int randomInt(int from, int end) {
		if (end <= from) {
			return from;
		}
		return random.nextInt(from, end);
	}

	/** A value from {@code min} (inclusive) to {@code max} (exclusive). */
	public double randomDouble(double min, double max) {
		if (max <= min) {
			return min;
		}
		return random.nextDouble(min, max);
	}

	public long randomLong() {
		return random.nextLong();
	}

	public boolean randomBoolean() {
		return random.nextBoolean();
	}

	/** Letters and digits only. */
	public String randomString(int length) {
		StringBuilder buf = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			buf.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		}
		return buf.toString();
	}
}
