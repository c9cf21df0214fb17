package com.raldefen.common.core.generator;

/**
 * Entry point to the value generators.
 */
public class RaldefenGenerator {

	public static final RaldefenGenerator INSTANCE = new RaldefenGenerator();

	private RaldefenGenerator() {
	}

	public RandomGenerator getRandomGenerator() {
		return RandomGenerator.INSTANCE;
	}
}
